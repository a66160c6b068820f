/*
 * Keeps the live mapping from each game command to its bound key codes and tracks which movement
 * direction is currently in effect. Construction reads the bindings as one JSON string from libGDX
 * preferences. When nothing usable is stored, it builds a default set and saves it. It then
 * flattens each command's ordered code set into an int array whose first entry is the primary key.
 * Polling queries check those arrays against Gdx.input, while keyDown and keyUp, when this is
 * registered as an input processor, update the four direction flags and latestDirectionKey. The
 * direction queries combine both sources, and saveNewBindings writes edited arrays back to
 * preferences and reloads them into the same map.
 */
package com.jalvera.game.client.ui.dialogs.settings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Preferences;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;

@Singleton
public class KeyBindingService implements InputProcessor
{
    /**
     * Preferences key under which the whole binding set is stored as one JSON string.
     */
    private static final String KEY_BINDINGS = "key_bindings";
    /**
     * Every query reads this lookup. Each array keeps its set's order, so index 0 is the primary
     * key. A reload replaces entries per command but never removes one.
     */
    private final Map<CommandType, int[]> keyToKeyCode = new HashMap<>();
    private final Gson gson;
    /**
     * Set by keyDown and cleared by keyUp for any code bound to that direction; several can be
     * true at once.
     */
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    /**
     * Direction pressed most recently among those still held, or null once all four are released;
     * because it holds one value, at most one direction query reports true.
     */
    private CommandType latestDirectionKey;
    
    /**
     * Each constant passes (supportsSecondary, enabled); only the QUICK_ACCESS entries are
     * disabled.
     */
    public enum CommandType
    {
        // @formatter:off
        UP(true, true),
        DOWN(true, true),
        LEFT(true, true),
        RIGHT(true, true),
        FISHING(true, true),
        NPC_INTERACT(true, true),
        SWITCH_CHAT_TAB(true, true),
        BAG(true, true),
        TRAINER_CARD(true, true),
        GUILD(true, true),
        FRIENDS(true, true),
        POKEDEX(true, true),
        RANKED(true, true),
        ACHIEVEMENTS(true, true),
        TRADING_HOUSE(true, true),
        WORLD_MAP(true, true),
        CUT(false, true),
        ROCK_SMASH(false, true),
        STRENGTH(false, true),
        ROCK_CLIMB(false, true),
        WATERFALL(false, true),
        QUICK_ACCESS_1(true, false),
        QUICK_ACCESS_2(true, false),
        QUICK_ACCESS_3(true, false),
        QUICK_ACCESS_4(true, false),
        QUICK_ACCESS_5(true, false),
        QUICK_ACCESS_6(true, false),
        QUICK_ACCESS_7(true, false),
        QUICK_ACCESS_8(true, false),
        QUICK_ACCESS_9(true, false),
        QUICK_ACCESS_10(true, false),
        MOVE_1(true, true),
        MOVE_2(true, true),
        MOVE_3(true, true),
        MOVE_4(true, true),
        POKEMON_1(true, true),
        POKEMON_2(true, true),
        POKEMON_3(true, true),
        POKEMON_4(true, true),
        POKEMON_5(true, true),
        POKEMON_6(true, true),
        RUN(true, true),;
        // @formatter:on
        
        public final boolean supportsSecondary;
        /**
         * Read by containsAllKeys: a stored binding set is rejected only for lacking commands
         * whose flag is true.
         */
        public final boolean enabled;

        CommandType(boolean supportsSecondary, boolean enabled)
        {
            this.supportsSecondary = supportsSecondary;
            this.enabled = enabled;
        }
    }

    /**
     * Bindings load during construction and getPrefs goes through Gdx.app, so the libGDX
     * application must already exist when this is injected.
     */
    @Inject
    public KeyBindingService(final Gson gson)
    {
        this.gson = gson;
        loadKeyCodes();
    }

    /**
     * The four only* methods delegate to the private checks below, so at most one of them returns
     * true at any moment.
     */
    public boolean onlyUpKeyPressed()
    {
        return isUpKeyPressed();
    }

    public boolean onlyDownKeyPressed()
    {
        return isDownKeyPressed();
    }

    public boolean onlyLeftKeyPressed()
    {
        return isLeftKeyPressed();
    }

    public boolean onlyRightKeyPressed()
    {
        return isRightKeyPressed();
    }

    /**
     * True only when the flag is set, UP is the latest direction and a bound code is held right
     * now by polling. For example, holding W then D leaves latestDirectionKey at RIGHT, so this
     * stays false until D is released and keyUp hands the latest direction back to UP.
     */
    private boolean isUpKeyPressed()
    {
        return up
                && latestDirectionKey == CommandType.UP
                && isKeyPressed(CommandType.UP);
    }

    private boolean isDownKeyPressed()
    {
        return down
                && latestDirectionKey == CommandType.DOWN
                && isKeyPressed(CommandType.DOWN);
    }

    private boolean isLeftKeyPressed()
    {
        return left
                && latestDirectionKey == CommandType.LEFT
                && isKeyPressed(CommandType.LEFT);
    }

    private boolean isRightKeyPressed()
    {
        return right
                && latestDirectionKey == CommandType.RIGHT
                && isKeyPressed(CommandType.RIGHT);
    }

    /**
     * Polls every bound code for the command; Gdx.input.isKeyJustPressed reports a press that
     * began in the current frame, independent of the direction flags.
     */
    public boolean isKeyJustPressed(CommandType key)
    {
        for(int keyCode : keyToKeyCode.get(key))
        {
            if(Gdx.input.isKeyJustPressed(keyCode))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the display name of the primary code at index 0; any secondary code is ignored.
     */
    public String getKeyCharacter(final CommandType type)
    {
        return Input.Keys.toString(keyToKeyCode.get(type)[0]);
    }

    /**
     * Read-only view of the live map, so it reflects later reloads from saveNewBindings.
     */
    public Map<CommandType, int[]> getKeyBindings()
    {
        return Collections.unmodifiableMap(keyToKeyCode);
    }

    /**
     * Same loop as isKeyJustPressed, but tests whether any bound code is held down now.
     */
    private boolean isKeyPressed(CommandType key)
    {
        for(int keyCode : keyToKeyCode.get(key))
        {
            if(Gdx.input.isKeyPressed(keyCode))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Startup path: resolve the stored or default bindings, then fill keyToKeyCode from them.
     */
    private void loadKeyCodes()
    {
        final KeyBindings keyBindings = loadKeyBindingsFromPreferencesOrCreateDefault();
        loadKeyCodes(keyBindings);
    }

    private void loadKeyCodes(final KeyBindings keyBindings)
    {
        for(Map.Entry<CommandType, Set<Integer>> entry : keyBindings.keySetMap.entrySet())
        {
            CommandType commandType = entry.getKey();
            Set<Integer> keyCodes = entry.getValue();
            int[] codes = new int[keyCodes.size()];
            // This replaces any previous array for the command; commands absent from keyBindings
            // keep their old arrays because the map is never cleared.
            keyToKeyCode.put(commandType, codes);
            int index = 0;
            for(int keyCode : keyCodes)
            {
                codes[index] = keyCode;
                index++;
            }
        }
    }

    private KeyBindings loadKeyBindingsFromPreferencesOrCreateDefault()
    {
        // getString yields an empty string when the key is missing, which sends a first run
        // straight to the defaults.
        final String keyBindingJson = getPrefs().getString(KEY_BINDINGS);
        if(!StringUtils.isEmpty(keyBindingJson))
        {
            KeyBindings keyBindings = gson.fromJson(keyBindingJson, KeyBindings.class);
            // A stored set lacking any enabled command is discarded as a whole and overwritten
            // with the defaults, including its other customised entries.
            if(containsAllKeys(keyBindings))
            {
                return keyBindings;
            }
        }

        return createAndPersistDefaultKeyBindings();
    }

    private boolean containsAllKeys(final KeyBindings keyBindings)
    {
        for(CommandType commandType : CommandType.values())
        {
            // Disabled commands need no stored binding, so sets saved without them still load.
            if(!commandType.enabled)
            {
                continue;
            }

            if(!keyBindings.hasBinding(commandType))
            {
                return false;
            }
        }

        return true;
    }

    private KeyBindings createAndPersistDefaultKeyBindings()
    {
        final KeyBindings defaultKeyBindings = getDefaultKeyBindings();
        // Writing the defaults back lets the next startup find a complete stored set.
        persistKeyBindings(defaultKeyBindings);
        return defaultKeyBindings;
    }

    private void persistKeyBindings(final KeyBindings defaultKeyBindings)
    {
        Preferences prefs = getPrefs();
        prefs.putString(KEY_BINDINGS, gson.toJson(defaultKeyBindings));
        // flush writes the preferences to storage; putString alone changes only the in-memory
        // copy.
        prefs.flush();
    }

    /**
     * @return the default {@link KeyBindings}
     */
    public KeyBindings getDefaultKeyBindings()
    {
        // Builds a fresh mutable instance per call. Each of the four directions gets a letter key
        // as primary and the matching D-pad code as secondary. Every other command gets a single
        // code.
        KeyBindings keyBindings = new KeyBindings(new HashMap<>());
        addKeys(keyBindings, CommandType.UP, Arrays.asList(Input.Keys.W, Input.Keys.DPAD_UP));
        addKeys(keyBindings, CommandType.DOWN, Arrays.asList(Input.Keys.S, Input.Keys.DPAD_DOWN));
        addKeys(keyBindings, CommandType.LEFT, Arrays.asList(Input.Keys.A, Input.Keys.DPAD_LEFT));
        addKeys(keyBindings, CommandType.RIGHT, Arrays.asList(Input.Keys.D, Input.Keys.DPAD_RIGHT));
        addKeys(keyBindings, CommandType.FISHING, Collections.singletonList(Input.Keys.F));
        addKeys(keyBindings, CommandType.NPC_INTERACT, Collections.singletonList(Input.Keys.SPACE));
        addKeys(keyBindings, CommandType.SWITCH_CHAT_TAB, Collections.singletonList(Input.Keys.TAB));
        addKeys(keyBindings, CommandType.BAG, Collections.singletonList(Input.Keys.I));
        addKeys(keyBindings, CommandType.TRAINER_CARD, Collections.singletonList(Input.Keys.P));
        addKeys(keyBindings, CommandType.GUILD, Collections.singletonList(Input.Keys.G));
        addKeys(keyBindings, CommandType.FRIENDS, Collections.singletonList(Input.Keys.O));
        addKeys(keyBindings, CommandType.POKEDEX, Collections.singletonList(Input.Keys.K));
        addKeys(keyBindings, CommandType.RANKED, Collections.singletonList(Input.Keys.H));
        addKeys(keyBindings, CommandType.ACHIEVEMENTS, Collections.singletonList(Input.Keys.L));
        addKeys(keyBindings, CommandType.TRADING_HOUSE, Collections.singletonList(Input.Keys.T));
        addKeys(keyBindings, CommandType.WORLD_MAP, Collections.singletonList(Input.Keys.M));
        addKeys(keyBindings, CommandType.ROCK_SMASH, Collections.singletonList(Input.Keys.NUM_6));
        addKeys(keyBindings, CommandType.STRENGTH, Collections.singletonList(Input.Keys.NUM_7));
        addKeys(keyBindings, CommandType.ROCK_CLIMB, Collections.singletonList(Input.Keys.NUM_8));
        addKeys(keyBindings, CommandType.WATERFALL, Collections.singletonList(Input.Keys.NUM_9));
        addKeys(keyBindings, CommandType.CUT, Collections.singletonList(Input.Keys.NUM_0));
        addKeys(keyBindings, CommandType.MOVE_1, Collections.singletonList(Input.Keys.NUM_1));
        addKeys(keyBindings, CommandType.MOVE_2, Collections.singletonList(Input.Keys.NUM_2));
        addKeys(keyBindings, CommandType.MOVE_3, Collections.singletonList(Input.Keys.NUM_3));
        addKeys(keyBindings, CommandType.MOVE_4, Collections.singletonList(Input.Keys.NUM_4));
        addKeys(keyBindings, CommandType.RUN, Collections.singletonList(Input.Keys.R));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_1, Collections.singletonList(Input.Keys.NUMPAD_1));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_2, Collections.singletonList(Input.Keys.NUMPAD_2));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_3, Collections.singletonList(Input.Keys.NUMPAD_3));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_4, Collections.singletonList(Input.Keys.NUMPAD_4));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_5, Collections.singletonList(Input.Keys.NUMPAD_5));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_6, Collections.singletonList(Input.Keys.NUMPAD_6));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_7, Collections.singletonList(Input.Keys.NUMPAD_7));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_8, Collections.singletonList(Input.Keys.NUMPAD_8));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_9, Collections.singletonList(Input.Keys.NUMPAD_9));
        addKeys(keyBindings, CommandType.QUICK_ACCESS_10, Collections.singletonList(Input.Keys.NUMPAD_0));
        addKeys(keyBindings, CommandType.POKEMON_1, Collections.singletonList(Input.Keys.F1));
        addKeys(keyBindings, CommandType.POKEMON_2, Collections.singletonList(Input.Keys.F2));
        addKeys(keyBindings, CommandType.POKEMON_3, Collections.singletonList(Input.Keys.F3));
        addKeys(keyBindings, CommandType.POKEMON_4, Collections.singletonList(Input.Keys.F4));
        addKeys(keyBindings, CommandType.POKEMON_5, Collections.singletonList(Input.Keys.F5));
        addKeys(keyBindings, CommandType.POKEMON_6, Collections.singletonList(Input.Keys.F6));
        return keyBindings;
    }

    private static Preferences getPrefs()
    {
        // Every read and write of bindings goes through this one named preferences store.
        return Gdx.app.getPreferences("PokemonBlazeOnline");
    }

    /**
     * Add the key values coming as parameter to the already existing key values
     * The order is important, the first element is always treated as the primary key
     * @param keyBindings
     * @param key
     * @param keyCodes
     */
    private static void addKeys(final KeyBindings keyBindings, final CommandType key, List<Integer> keyCodes)
    {
        // When the command already has codes, new ones are appended after them and duplicates are
        // dropped, so the existing first entry stays primary; adding [W, S] to {W} gives {W, S}.
        if(keyBindings.keySetMap.containsKey(key))
        {
            keyBindings.keySetMap.get(key).addAll(keyCodes);
        }
        else
        {
            Set<Integer> keycodes = new LinkedHashSet<>(keyCodes); // this will preserve the key order
            keyBindings.keySetMap.put(key, keycodes);
        }
    }

    /**
     * Rebuilds ordered sets from the edited arrays, persists them, then reloads keyToKeyCode, so
     * the change applies at once and on the next start. Repeated codes collapse: UP as [W, W,
     * DPAD_UP] becomes {W, DPAD_UP} and then a two-entry array. If controllerMap lacks an enabled
     * command, the next startup rejects the saved set and restores defaults.
     */
    public void saveNewBindings(Map<CommandType, int[]> controllerMap)
    {
        Map<CommandType, Set<Integer>> keys = new HashMap<>();
        for(Map.Entry<CommandType, int[]> commandTypeEntry : controllerMap.entrySet())
        {
            Set<Integer> keyCodesSet = new LinkedHashSet<>();
            for(int keyCode : commandTypeEntry.getValue())
            {
                keyCodesSet.add(keyCode);
            }
            keys.put(commandTypeEntry.getKey(), keyCodesSet);
        }
        KeyBindings keyBindings = new KeyBindings(keys);
        persistKeyBindings(keyBindings);
        loadKeyCodes(keyBindings);
    }

    /**
     * Compares only against the first two codes; an empty array or one with more than two entries
     * returns false.
     */
    public boolean hasKeyCode(final CommandType commandType, final int keyCode)
    {
        int[] keyCodes = keyToKeyCode.get(commandType);
        if(keyCodes.length == 1)
        {
            return keyCodes[0] == keyCode;
        }
        else if(keyCodes.length == 2)
        {
            return keyCodes[0] == keyCode || keyCodes[1] == keyCode;
        }
        return false;
    }

    /**
     * Checks the code against each direction in the order DOWN, UP, RIGHT, LEFT. A code bound to
     * several directions sets all their flags, and the last match becomes latest. Returns false so
     * the event is not consumed and other processors still receive it.
     */
    @Override
    public boolean keyDown(int keycode)
    {
        for(int k : keyToKeyCode.get(CommandType.DOWN))
        {
            if(k == keycode)
            {
                down = true;
                latestDirectionKey = CommandType.DOWN;
                break;
            }
        }
        for(int k : keyToKeyCode.get(CommandType.UP))
        {
            if(k == keycode)
            {
                up = true;
                latestDirectionKey = CommandType.UP;
                break;
            }
        }
        for(int k : keyToKeyCode.get(CommandType.RIGHT))
        {
            if(k == keycode)
            {
                right = true;
                latestDirectionKey = CommandType.RIGHT;
                break;
            }
        }
        for(int k : keyToKeyCode.get(CommandType.LEFT))
        {
            if(k == keycode)
            {
                left = true;
                latestDirectionKey = CommandType.LEFT;
                break;
            }
        }
        return false;
    }

    /**
     * Clearing a direction hands latestDirectionKey to another held direction by a fixed priority
     * rather than to the one pressed before it; releasing UP while DOWN and LEFT are held picks
     * LEFT.
     */
    @Override
    public boolean keyUp(int keycode)
    {
        for(int k : keyToKeyCode.get(CommandType.DOWN))
        {
            if(k == keycode)
            {
                down = false;
                if(left)
                {
                    latestDirectionKey = CommandType.LEFT;
                }
                else if(right)
                {
                    latestDirectionKey = CommandType.RIGHT;
                }
                else if(up)
                {
                    latestDirectionKey = CommandType.UP;
                }
                else
                {
                    latestDirectionKey = null;
                }
            }
        }
        for(int k : keyToKeyCode.get(CommandType.UP))
        {
            if(k == keycode)
            {
                up = false;
                if(left)
                {
                    latestDirectionKey = CommandType.LEFT;
                }
                else if(right)
                {
                    latestDirectionKey = CommandType.RIGHT;
                }
                else if(down)
                {
                    latestDirectionKey = CommandType.DOWN;
                }
                else
                {
                    latestDirectionKey = null;
                }
            }
        }
        for(int k : keyToKeyCode.get(CommandType.RIGHT))
        {
            if(k == keycode)
            {
                right = false;
                if(left)
                {
                    latestDirectionKey = CommandType.LEFT;
                }
                else if(up)
                {
                    latestDirectionKey = CommandType.UP;
                }
                else if(down)
                {
                    latestDirectionKey = CommandType.DOWN;
                }
                else
                {
                    latestDirectionKey = null;
                }
            }
        }
        for(int k : keyToKeyCode.get(CommandType.LEFT))
        {
            if(k == keycode)
            {
                left = false;
                if(right)
                {
                    latestDirectionKey = CommandType.RIGHT;
                }
                else if(up)
                {
                    latestDirectionKey = CommandType.UP;
                }
                else if(down)
                {
                    latestDirectionKey = CommandType.DOWN;
                }
                else
                {
                    latestDirectionKey = null;
                }
            }
        }
        return false;
    }

    /**
     * This and the remaining callbacks ignore their events and return false so they pass through.
     */
    @Override
    public boolean keyTyped(char character)
    {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button)
    {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer)
    {
        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY)
    {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY)
    {
        return false;
    }

    /**
     * Gson converts this to and from the stored JSON through keySetMap; the private constructor
     * leaves construction in code to KeyBindingService.
     */
    public static class KeyBindings
    {
        private final Map<CommandType, Set<Integer>> keySetMap;

        private KeyBindings(final Map<CommandType, Set<Integer>> keySetMap)
        {
            this.keySetMap = keySetMap;
        }

        boolean hasBinding(final CommandType command)
        {
            // A command missing from the map or mapped to an empty set counts as unbound.
            return keySetMap.containsKey(command) && keySetMap.get(command).size() > 0;
        }

        public Map<CommandType, Set<Integer>> getKeySetMap()
        {
            // Returns the backing map itself, so changes made through it alter this instance.
            return keySetMap;
        }
    }

    public void clearMovementDirection()
    {
    }
}
