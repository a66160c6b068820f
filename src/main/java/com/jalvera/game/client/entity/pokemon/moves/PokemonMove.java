/*
 * Holds the state of one move a Pokémon knows: its id, English name, slot, and current and maximum
 * PP. It also holds the primary and secondary move types, which are looked up once from the move
 * data asset when the object is built. PP changes through the setters, decreasePp and restorePp,
 * and moves sort by slot number through compareTo.
 */
package com.jalvera.game.client.entity.pokemon.moves;

import com.jalvera.common.data.PokemonType;
import com.jalvera.game.client.assets.data.MoveListDataWrapper;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.MoveUIUtils;

public class PokemonMove implements Comparable<PokemonMove>
{
    private final int moveId;

    private int currPp;
    private int maxPp;

    private final String englishName;
    private int slotNum;

    private final PokemonType type;

    private final MoveListDataWrapper.MoveType moveTypeSecondary;

    private int maxPpUpCounter;

    public PokemonMove(int moveId, int currPp, int maxPp, String englishName, int slotNum, int maxPpUpCounter)
    {
        this.moveId = moveId;
        this.currPp = currPp;
        this.maxPp = maxPp;
        this.englishName = englishName;
        this.slotNum = slotNum;

        // Both type lookups read the moves.json data by English name, so that data must already be
        // available from the main asset loader, with an entry under this name, when a move is
        // constructed.
        this.type = ClientModule.getInjector().getMainAssetLoader().get("assets/data/moves.json", MoveListDataWrapper.class).getMoveType(englishName);

        this.moveTypeSecondary = ClientModule.getInjector().getMainAssetLoader().get("assets/data/moves.json", MoveListDataWrapper.class).getMoveData(englishName).moveTypeSecondary;

        this.maxPpUpCounter = maxPpUpCounter;
    }

    public int getMoveId ()
    {
        return moveId;
    }

    public String getEnglishName ()
    {
        return englishName;
    }

    public MoveListDataWrapper.MoveType getMoveTypeSecondary()
    {
        return moveTypeSecondary;
    }

    public int getCurrPp ()
    {
        return currPp;
    }

    public void setCurrPp (int currPp)
    {
        this.currPp = currPp;
    }

    public int getMaxPp ()
    {
        return maxPp;
    }

    public void setMaxPp (int maxPp)
    {
        this.maxPp = maxPp;
    }

    /**
     * Subtracts and then clamps at zero: with currPp 3, decreasePp(5) leaves 0, not -2.
     */
    public void decreasePp (int pp)
    {
        this.currPp -= pp;

        if (currPp <= 0)
        {
            currPp = 0;
        }
    }

    /**
     * Exact comparison, so it is false whenever currPp differs from maxPp in either direction.
     */
    public boolean isAtFullPp ()
    {
        return this.maxPp == this.currPp;
    }

    public void restorePp ()
    {
        this.currPp = this.maxPp;
    }

    public int getSlotNum ()
    {
        return slotNum;
    }

    public void setSlotNum (int slotNum)
    {
        this.slotNum = slotNum;
    }

    public PokemonType getType ()
    {
        return type;
    }

    public int getMaxPpUpCounter ()
    {
        return maxPpUpCounter;
    }

    /**
     * Orders by ascending slot: slot 1 against slot 3 gives -2. Two moves in the same slot compare
     * as 0 whatever their ids.
     */
    @Override
    public int compareTo (PokemonMove o)
    {
        return slotNum - o.slotNum;
    }

    public void setMaxPpUpCounter (int maxPpUpCounter)
    {
        this.maxPpUpCounter = maxPpUpCounter;
    }

    /**
     * The localized name is resolved from the move id, not from englishName.
     */
    public String getTranslatedName()
    {
        return MoveUIUtils.getTranslatedMoveName(moveId);
    }

    @Override
    public String toString ()
    {
        return "PokemonMove{" +
                "englishName='" + englishName + '\'' +
                ", currPp=" + currPp +
                ", maxPp=" + maxPp +
                '}';
    }
}
