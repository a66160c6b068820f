/*
 * Stand-in for the game server's trade house (the server is not part of this project): players
 * place items from the bag and Pokémon from the party at a price, see and remove their own
 * entries, search and buy other players' entries (the price goes from the buyer's money to the
 * seller's trade-house account, which the seller withdraws), and read the history of their sales
 * and purchases, kept per player name for the run (history(name), also for the moderator's
 * /thlog). Slot, weekly and page sizes and how many days an entry is listed come from
 * economy/economy.csv; an expired entry leaves the search until its owner adds it again.
 * Wishlists: a player wishes for a quantity of an item at a price per unit (the budget leaves the
 * player's money; each wishlist takes a trade-house slot, like a placed entry), cancels it (what is
 * left of the budget comes back), and browses or searches the others' ("only fulfillable": those
 * whose item is in the viewer's bag); another player fulfils one from the bag, is paid from the
 * budget, and the wisher gets the items and a notification; each wishlist's fulfilments and the
 * buyer's and seller's histories are kept for the run.
 */
package com.jalvera.standin;

import com.google.gson.Gson;
import com.jalvera.common.data.ItemData;
import com.jalvera.common.data.ItemDataLoader;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseEntityType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.TradeHouseRequestType;
import com.jalvera.common.network.message.NetworkProtocol.NetworkMessage.Type;
import com.jalvera.common.network.message.NetworkProtocolV2.NetworkMessageV2;
import com.jalvera.common.tradehouse.TradeHouseError;
import com.jalvera.common.tradehouse.TradeHouseViolation;
import com.jalvera.common.tradehouse.WishlistActionType;
import com.jalvera.common.tradehouse.WishlistStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class TradeHouseArea {
    private final World world;
    private final int maxSlots = EconomyData.row("tradehouse")[0];
    private final int maxWeekly = EconomyData.row("tradehouse")[1];
    private final int pageSize = EconomyData.row("tradehouse")[2];
    private final long listedMillis = EconomyData.row("tradehouse")[3] * 24L * 60 * 60 * 1000;
    private final Map<Integer, ItemData> items = new ItemDataLoader().get();
    private final Map<Integer, PokemonData> species;
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    private long nextEntryId = 1;
    /** Money from sales waiting in each player's trade-house account, by player id. */
    private final Map<Integer, Integer> accounts = new HashMap<>();
    /** Entries each player has placed during the run, by player id. */
    private final Map<Integer, Integer> placed = new HashMap<>();
    /** Every sale, oldest first. */
    private final List<NetworkMessage.TradeHouseHistory> sales = new ArrayList<>();

    private final int maxWishBudget = EconomyData.row("wishlist")[0];
    private final Map<Long, Wish> wishes = new LinkedHashMap<>();
    private long nextWishId = 1;

    private static final class Wish {
        final long id;
        final Player buyer;
        final int buyerId;
        final String buyerName;
        final int itemId;
        final int quantity;
        final int price;
        final long created;
        final long expires;
        int fulfilled;
        WishlistStatus status = WishlistStatus.ACTIVE;
        final List<NetworkMessageV2.WishlistFulfillmentEntry> fulfilments = new ArrayList<>();
        /** What happened to it after its creation, oldest first. */
        final List<NetworkMessageV2.WishlistLogEntry> events = new ArrayList<>();

        Wish(long id, Player buyer, NetworkMessageV2.WishlistCreateRequestMessage request, long created, long expires) {
            this.id = id;
            this.buyer = buyer;
            this.buyerId = buyer.id;
            this.buyerName = buyer.name;
            this.itemId = request.getItemId();
            this.quantity = request.getQuantity();
            this.price = request.getMaxPricePerUnit();
            this.created = created;
            this.expires = expires;
        }

        boolean open() {
            return (status == WishlistStatus.ACTIVE || status == WishlistStatus.PARTIALLY_FULFILLED) && expires > System.currentTimeMillis();
        }
    }

    private static final class Entry {
        final long id;
        final int ownerId;
        final String ownerName;
        final int itemId;
        final int quantity;
        final NetworkMessage.OurPokemonMessage.Builder pokemon;
        final int price;
        long expiryMillis;

        Entry(long id, Player owner, int itemId, int quantity, NetworkMessage.OurPokemonMessage.Builder pokemon, int price,
              long expiryMillis) {
            this.id = id;
            this.ownerId = owner.id;
            this.ownerName = owner.name;
            this.itemId = itemId;
            this.quantity = quantity;
            this.pokemon = pokemon;
            this.price = price;
            this.expiryMillis = expiryMillis;
        }

        TradeHouseEntityType type() {
            return pokemon != null ? TradeHouseEntityType.TH_POKEMON : TradeHouseEntityType.TH_ITEM;
        }
    }

    TradeHouseArea(World world) {
        this.world = world;
        try {
            species = new PBOPokemonDataLoader(new Gson()).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        world.on(Type.Trade_House_Action_Mess, this::act);
        world.on(NetworkMessageV2.Type.TradeHouseWishlistRequestMess, this::wishlist);
    }

    /** The player's purchases and sales, newest first, as the history tab and /thlog show them. */
    public NetworkMessage.TradeHouseHistoryResponseMessage.Builder history(String playerName) {
        NetworkMessage.TradeHouseHistoryResponseMessage.Builder history = NetworkMessage.TradeHouseHistoryResponseMessage.newBuilder()
                .setPlayerName(playerName);
        for (int i = sales.size() - 1; i >= 0; i--) {
            NetworkMessage.TradeHouseHistory sale = sales.get(i);
            if (sale.getBuyer().equalsIgnoreCase(playerName)) {
                history.addBuyHistory(sale);
            }
            if (sale.getSeller().equalsIgnoreCase(playerName)) {
                history.addSellHistory(sale);
            }
        }
        return history;
    }

    private void act(Player player, NetworkMessage message) {
        NetworkMessage.TradeHouseActionMessage action = message.getTradeHouseActionMessage();
        switch (action.getTradeHouseRequestType()) {
            case TH_INIT -> world.send(player, World.message(Type.Trade_House_Init_Mess).setTradeHouseInitMessage(
                    NetworkMessage.TradeHouseInitMessage.newBuilder().setWishlistMaxSlots(maxSlots).setWishlistMaxSlotsDonator(maxSlots)
                            .setWishlistMaxBudgetPerItem(maxWishBudget).setWishlistExpiryDays(EconomyData.row("tradehouse")[3])
                            .setWishlistExpiryDaysDonator(EconomyData.row("tradehouse")[3])));
            case TH_SEARCH -> search(player, action.getTradeHouseSearchRequestMessage());
            case TH_VIEW -> view(player, action.getTradeHouseViewRequestMessage());
            case TH_PLACE -> place(player, action.getTradeHousePlaceRequestMessage());
            case TH_REMOVE -> remove(player, action.getTradeHouseEntityRemoveRequestMessage().getEntityId());
            case TH_READD -> readd(player, action.getTradeHouseReAddRequestMessage().getEntityId());
            case TH_BUY -> buy(player, action.getTradeHouseBuyRequestMessage().getEntityId());
            case TH_HISTORY -> world.send(player, World.message(Type.TradeHouseHistoryResponseMess)
                    .setTradeHouseHistoryReponseMessage(history(player.name)));
            case TH_ACCOUNT -> account(player);
            case TH_WITHDRAW -> withdraw(player);
            default -> {
            }
        }
    }

    private void search(Player player, NetworkMessage.TradeHouseSearchRequestMessage request) {
        String term = request.getSearchTerm().trim().toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Predicate<Entry> match = entry -> entry.ownerId != player.id && entry.expiryMillis > now
                && entry.type() == request.getTradeHouseEntityType()
                && name(entry).toLowerCase(Locale.ROOT).contains(term);
        String owner = request.getTradeHouseEntityType() == TradeHouseEntityType.TH_ITEM
                ? request.getItemSearchParameter().getOwnerFilter() : request.getPokemonSearchParameters().getOwnerFilter();
        if (!owner.isBlank()) {
            match = match.and(entry -> entry.ownerName.equalsIgnoreCase(owner.trim()));
        }
        if (request.getItemSearchParameter().hasCategory()) {
            match = match.and(entry -> items.containsKey(entry.itemId)
                    && items.get(entry.itemId).getCategory().ordinal() == request.getItemSearchParameter().getCategory());
        }
        if (request.getPokemonSearchParameters().getShiny()) {
            match = match.and(entry -> entry.pokemon.getIsShiny());
        }
        if (request.getPokemonSearchParameters().getAlpha()) {
            match = match.and(entry -> entry.pokemon.getIsAlpha());
        }
        world.send(player, World.message(Type.Trade_House_Search_Response_Mess)
                .setTradeHouseSearchResponseMessage(page(match, request.getTradeHouseEntityType(), request.getPage())));
    }

    private void view(Player player, NetworkMessage.TradeHouseViewRequestMessage request) {
        world.send(player, World.message(Type.Trade_House_Our_Entity_View_Mess).setTradeHouseOurEntityViewMessage(
                NetworkMessage.TradeHouseOurEntityViewMessage.newBuilder().setTradeHouseSearchResponseMessage(
                        page(entry -> entry.ownerId == player.id && entry.type() == request.getTradeHouseEntityType(),
                                request.getTradeHouseEntityType(), request.getPage()))));
    }

    /** One page of the matching entries, newest first. */
    private NetworkMessage.TradeHouseSearchResponseMessage.Builder page(Predicate<Entry> match, TradeHouseEntityType type, int page) {
        List<Entry> found = new ArrayList<>(entries.values().stream().filter(match).toList());
        Collections.reverse(found);
        int totalPages = Math.max(1, (found.size() + pageSize - 1) / pageSize);
        NetworkMessage.TradeHouseSearchResponseMessage.Builder response = NetworkMessage.TradeHouseSearchResponseMessage.newBuilder()
                .setTradeHouseEntityType(type).setTotalPages(totalPages).setNextPageIndex(Math.min(page + 1, totalPages - 1));
        for (Entry entry : found.subList(Math.min(page * pageSize, found.size()), Math.min((page + 1) * pageSize, found.size()))) {
            NetworkMessage.TradeHouseEntity.Builder entity = NetworkMessage.TradeHouseEntity.newBuilder().setId(entry.id)
                    .setExpiryMillis(entry.expiryMillis).setOwnerName(entry.ownerName).setPrice(entry.price).setQuantity(entry.quantity);
            if (entry.pokemon == null) {
                response.addNetworkTradeHouseItem(NetworkMessage.NetworkTradeHouseItem.newBuilder().setItemId(entry.itemId).setTradeHouseEntity(entity));
            } else {
                NetworkMessage.OurPokemonMessage.Builder p = entry.pokemon;
                NetworkMessage.NetworkTradeHousePokemon.Builder pokemon = NetworkMessage.NetworkTradeHousePokemon.newBuilder()
                        .setAbility(p.getAbility()).setAlpha(p.getIsAlpha()).setCaughtRegionId(p.getCaughtRegionId())
                        .setGender(p.getGender()).setIvPotionsUsed(p.getIvPotionsUsed()).setIvRandomizersUsed(p.getIvRandomizersUsed())
                        .setLevel(p.getLevel()).setNature(p.getNature()).setPokedexNumber(p.getPokedexNum())
                        .setPokemonSkillData(p.getPokemonSkillData()).setPokemonStats(p.getPokemonStats()).setRarity(p.getRarityId())
                        .setShiny(p.getIsShiny()).setTradeHouseEntity(entity);
                p.getMovesList().forEach(move -> pokemon.addMoves(NetworkMessage.PokemonSummaryMoveData.newBuilder()
                        .setMoveName(move.getName()).setPp(move.getPp())));
                response.addNetworkTradeHousePokemon(pokemon);
            }
        }
        return response;
    }

    private void place(Player player, NetworkMessage.TradeHousePlaceRequestMessage request) {
        boolean isPokemon = request.getTradeHouseEntityType() == TradeHouseEntityType.TH_POKEMON;
        NetworkMessage.OurPokemonMessage.Builder pokemon = isPokemon ? BoxArea.partyPokemon(player, request.getId()) : null;
        int quantity = isPokemon ? 1 : request.getQuantity();
        long ownEntries = slotsTaken(player);
        TradeHouseViolation violation = null;
        if (ownEntries >= maxSlots) {
            violation = TradeHouseViolation.SLOT_LIMIT_REACHED;
        } else if (placed.getOrDefault(player.id, 0) >= maxWeekly) {
            violation = TradeHouseViolation.WEEKLY_LIMIT_REACHED;
        } else if (isPokemon && player.party.size() <= 1) {
            violation = TradeHouseViolation.PARTY_SIZE_1;
        } else if (isPokemon ? pokemon == null : quantity <= 0 || player.bag.getOrDefault((int) request.getId(), 0) < quantity) {
            violation = TradeHouseViolation.NOT_ENOUGH_ITEMS;
        } else if (request.getTotalPrice() <= 0) {
            violation = TradeHouseViolation.UNDEFINED;
        }
        if (violation != null) {
            violation(player, violation);
            return;
        }
        entries.put(nextEntryId, new Entry(nextEntryId, player, isPokemon ? 0 : (int) request.getId(), quantity, pokemon, request.getTotalPrice(),
                System.currentTimeMillis() + listedMillis));
        nextEntryId++;
        placed.merge(player.id, 1, Integer::sum);
        if (isPokemon) {
            List<NetworkMessage.PartySlotUpdateMessage> moved = BoxArea.leaveParty(player, pokemon);
            world.send(player, World.message(Type.Trade_House_Pokemon_Placed_Mess).setTradeHousePokemonPlacedMessage(
                    NetworkMessage.TradeHousePokemonPlacedMessage.newBuilder().addAllPartySlotUpdateMessage(moved)
                            .setPlacedPokemonId(pokemon.getId()).setPrice(request.getTotalPrice())));
            world.partyChanged(player);
        } else {
            player.addItem((int) request.getId(), -quantity);
            sendQuantity(player, (int) request.getId());
            world.send(player, World.message(Type.Trade_House_Item_Placed_Mess).setTradeHouseItemPlacedMessage(
                    NetworkMessage.TradeHouseItemPlacedMessage.newBuilder().setItemId((int) request.getId())
                            .setQuantity(quantity).setPrice(request.getTotalPrice())));
        }
        summary(player, TradeHouseRequestType.TH_PLACE);
    }

    /** Placed entries and open wishlists of the player. */
    private long slotsTaken(Player player) {
        return entries.values().stream().filter(entry -> entry.ownerId == player.id).count()
                + wishes.values().stream().filter(wish -> wish.buyerId == player.id && wish.open()).count();
    }

    private void wishlist(Player player, NetworkMessageV2 message) {
        NetworkMessageV2.TradeHouseWishlistRequestMessage request = message.getTradeHouseWishlistRequestMessage();
        NetworkMessageV2.TradeHouseWishlistActionResponseMessage.Builder response = NetworkMessageV2.TradeHouseWishlistActionResponseMessage
                .newBuilder().setActionType(request.getAction()).setSuccess(true);
        switch (request.getAction()) {
            case WISHLIST_CREATE -> createWish(player, request.getCreateRequest(), response);
            case WISHLIST_CANCEL -> {
                Wish wish = wishes.get(request.getCancelRequest().getWishlistId());
                if (wish == null || wish.buyerId != player.id || !wish.open()) {
                    response.setSuccess(false);
                } else {
                    int refund = (wish.quantity - wish.fulfilled) * wish.price;
                    wish.status = WishlistStatus.CANCELLED;
                    player.money += refund;
                    wish.events.add(wishLog(wish, null, 0, WishlistActionType.CANCELLED).setRefundAmount(refund).build());
                    response.setCancelResponse(NetworkMessageV2.WishlistCancelResponseMessage.newBuilder()
                            .setMoneyAfterRefund(player.money).setRefundedAmount(refund));
                }
            }
            case WISHLIST_VIEW_MY -> response.setListResponse(wishPage(wishes.values().stream().filter(wish -> wish.buyerId == player.id),
                    request.getViewRequest().getSortBy(), request.getViewRequest().getPage()));
            case WISHLIST_VIEW_ALL -> response.setListResponse(wishPage(wishes.values().stream().filter(Wish::open),
                    request.getViewRequest().getSortBy(), request.getViewRequest().getPage()));
            case WISHLIST_SEARCH_BY_ITEM -> {
                NetworkMessageV2.WishlistSearchRequestMessage search = request.getSearchRequest();
                String term = search.getItemNameFilter().trim().toLowerCase(Locale.ROOT);
                Predicate<Wish> match = wish -> wish.open() && items.get(wish.itemId).getName().toLowerCase(Locale.ROOT).contains(term)
                        && (!search.hasMinPrice() || wish.price >= search.getMinPrice())
                        && (!search.hasMaxPrice() || wish.price <= search.getMaxPrice())
                        && (!search.hasMinQuantity() || wish.quantity - wish.fulfilled >= search.getMinQuantity())
                        && (!search.hasMaxQuantity() || wish.quantity - wish.fulfilled <= search.getMaxQuantity())
                        && (search.getOwnerFilter().isBlank() || wish.buyerName.equalsIgnoreCase(search.getOwnerFilter().trim()))
                        && (!search.getOnlyFulfillable() || wish.buyerId != player.id && player.bag.containsKey(wish.itemId))
                        && (search.getItemCategory().isEmpty() || items.get(wish.itemId).getCategory().name().equalsIgnoreCase(search.getItemCategory()));
                response.setListResponse(wishPage(wishes.values().stream().filter(match), search.getSortBy(), search.getPage()));
            }
            case WISHLIST_FULFILL -> fulfil(player, request.getFulfillRequest(), response);
            case WISHLIST_VIEW_HISTORY -> {
                Wish wish = wishes.get(request.getHistoryRequest().getWishlistId());
                response.setSuccess(wish != null).setHistoryResponse(NetworkMessageV2.WishlistHistoryResponseMessage.newBuilder()
                        .setWishlistId(request.getHistoryRequest().getWishlistId()).addAllFulfillments(wish == null ? List.of() : wish.fulfilments));
            }
            case WISHLIST_MY_HISTORY -> {
                List<Wish> own = wishes.values().stream().filter(wish -> wish.buyerId == player.id).toList();
                NetworkMessageV2.WishlistComprehensiveHistoryResponseMessage.Builder history = NetworkMessageV2
                        .WishlistComprehensiveHistoryResponseMessage.newBuilder().setStatistics(NetworkMessageV2.WishlistStatistics.newBuilder()
                                .setTotalCreated(own.size())
                                .setTotalFulfilled((int) own.stream().filter(wish -> wish.status == WishlistStatus.FULFILLED).count())
                                .setTotalCancelled((int) own.stream().filter(wish -> wish.status == WishlistStatus.CANCELLED).count())
                                .setTotalMoneySpent(own.stream().mapToLong(wish -> (long) wish.fulfilled * wish.price).sum())
                                .setTotalMoneyRefunded(own.stream().flatMap(wish -> wish.events.stream())
                                        .mapToLong(NetworkMessageV2.WishlistLogEntry::getRefundAmount).sum()));
                int[] page = historyPage(request.getComprehensiveHistoryRequest(), own.size(), history::setCurrentPage, history::setTotalPages);
                own.subList(page[0], page[1]).forEach(wish -> history.addTimelines(NetworkMessageV2.WishlistTimeline.newBuilder()
                        .setCreatedEvent(wishLog(wish, null, wish.quantity, WishlistActionType.CREATED).setActionTimestampMillis(wish.created))
                        .addAllSubsequentEvents(wish.events)));
                response.setComprehensiveHistoryResponse(history);
            }
            case WISHLIST_FULFILLED_HISTORY -> {
                List<NetworkMessageV2.WishlistLogEntry> sold = wishes.values().stream().flatMap(wish -> wish.events.stream())
                        .filter(event -> event.getSellerId() == player.id && event.hasSellerName()).toList();
                NetworkMessageV2.WishlistFulfilledHistoryResponseMessage.Builder history = NetworkMessageV2.WishlistFulfilledHistoryResponseMessage
                        .newBuilder().setStatistics(NetworkMessageV2.WishlistSellerStatistics.newBuilder().setTotalFulfilledAsSeller(sold.size())
                                .setTotalItemsSold(sold.stream().mapToInt(NetworkMessageV2.WishlistLogEntry::getQuantity).sum())
                                .setTotalMoneyEarned(sold.stream().mapToLong(NetworkMessageV2.WishlistLogEntry::getTotalPrice).sum()));
                sold.stream().max(Comparator.comparingInt(NetworkMessageV2.WishlistLogEntry::getPricePerUnit)).ifPresent(best -> history
                        .getStatisticsBuilder().setMostProfitableItemName(best.getItemName()).setMostProfitableItemPrice(best.getPricePerUnit()));
                int[] page = historyPage(request.getComprehensiveHistoryRequest(), sold.size(), history::setCurrentPage, history::setTotalPages);
                response.setFulfilledHistoryResponse(history.addAllFulfillmentLogs(sold.subList(page[0], page[1])));
            }
            default -> response.setSuccess(false);
        }
        world.send(player, World.message(NetworkMessageV2.Type.TradeHouseWishlistActionResponseMess).setTradeHouseWishlistActionResponseMessage(response));
    }

    private void createWish(Player player, NetworkMessageV2.WishlistCreateRequestMessage request,
                            NetworkMessageV2.TradeHouseWishlistActionResponseMessage.Builder response) {
        long budget = (long) request.getQuantity() * request.getMaxPricePerUnit();
        NetworkMessageV2.WishlistViolation violation = slotsTaken(player) >= maxSlots ? NetworkMessageV2.WishlistViolation.WISHLIST_SLOT_LIMIT_REACHED
                : !items.containsKey(request.getItemId()) ? NetworkMessageV2.WishlistViolation.WISHLIST_ITEM_NOT_FOUND
                : request.getQuantity() <= 0 ? NetworkMessageV2.WishlistViolation.WISHLIST_INVALID_QUANTITY
                : request.getMaxPricePerUnit() <= 0 ? NetworkMessageV2.WishlistViolation.WISHLIST_INVALID_PRICE
                : budget > Integer.MAX_VALUE ? NetworkMessageV2.WishlistViolation.WISHLIST_BUDGET_OVERFLOW
                : budget > maxWishBudget ? NetworkMessageV2.WishlistViolation.WISHLIST_BUDGET_TOO_HIGH
                : budget > player.money ? NetworkMessageV2.WishlistViolation.WISHLIST_INSUFFICIENT_FUNDS : null;
        if (violation != null) {
            response.setSuccess(false).setViolationCode(violation);
            return;
        }
        long now = System.currentTimeMillis();
        wishes.put(nextWishId, new Wish(nextWishId, player, request, now, now + listedMillis));
        nextWishId++;
        player.money -= (int) budget;
        response.setCreateResponse(NetworkMessageV2.WishlistCreateResponseMessage.newBuilder().setMoneyAfterCreation(player.money));
    }

    /** The seller hands items from the bag and is paid the wished price for each. */
    private void fulfil(Player seller, NetworkMessageV2.WishlistFulfillRequestMessage request,
                        NetworkMessageV2.TradeHouseWishlistActionResponseMessage.Builder response) {
        Wish wish = wishes.get(request.getWishlistId());
        int quantity = request.getFulfillQuantity();
        if (wish == null || !wish.open() || wish.buyerId == seller.id) {
            response.setSuccess(false).setViolationCode(NetworkMessageV2.WishlistViolation.WISHLIST_ITEM_NOT_FOUND);
            return;
        }
        if (quantity <= 0 || quantity > wish.quantity - wish.fulfilled || seller.bag.getOrDefault(wish.itemId, 0) < quantity) {
            response.setSuccess(false).setViolationCode(NetworkMessageV2.WishlistViolation.WISHLIST_INVALID_QUANTITY);
            return;
        }
        int earned = quantity * wish.price;
        seller.addItem(wish.itemId, -quantity);
        seller.money += earned;
        sendQuantity(seller, wish.itemId);
        wish.fulfilled += quantity;
        wish.status = wish.fulfilled == wish.quantity ? WishlistStatus.FULFILLED : WishlistStatus.PARTIALLY_FULFILLED;
        wish.fulfilments.add(NetworkMessageV2.WishlistFulfillmentEntry.newBuilder().setId(wish.fulfilments.size() + 1)
                .setSellerId(seller.id).setSellerName(seller.name).setQuantityFulfilled(quantity).setPricePerUnit(wish.price)
                .setTotalPrice(earned).setFulfilledMillis(System.currentTimeMillis()).build());
        wish.events.add(wishLog(wish, seller, quantity, wish.status == WishlistStatus.FULFILLED
                ? WishlistActionType.FULFILLED : WishlistActionType.PARTIALLY_FULFILLED).build());
        response.setFulfillResponse(NetworkMessageV2.WishlistFulfillResponseMessage.newBuilder().setItemId(wish.itemId)
                .setFulfilledQuantity(quantity).setTotalEarned(earned).setMoneyAfterSelling(seller.money));
        wish.buyer.addItem(wish.itemId, quantity);
        world.send(wish.buyer, World.message(Type.Item_Rec_Mess).setItemRecievedMessage(NetworkMessage.ItemRecievedMessage.newBuilder()
                .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(wish.itemId).setQuantity(quantity))));
        world.send(wish.buyer, World.message(NetworkMessageV2.Type.TradeHouseWishlistNotificationMess).setTradeHouseWishlistNotificationMessage(
                NetworkMessageV2.TradeHouseWishlistNotificationMessage.newBuilder().setItemId(wish.itemId).setQuantityFulfilled(quantity)
                        .setPricePerUnit(wish.price).setSellerName(seller.name)));
    }

    private NetworkMessageV2.WishlistLogEntry.Builder wishLog(Wish wish, Player seller, int quantity, WishlistActionType action) {
        NetworkMessageV2.WishlistLogEntry.Builder log = NetworkMessageV2.WishlistLogEntry.newBuilder().setWishlistId(wish.id)
                .setBuyerId(wish.buyerId).setBuyerName(wish.buyerName).setItemId(wish.itemId).setItemName(items.get(wish.itemId).getName())
                .setQuantity(quantity).setPricePerUnit(wish.price).setTotalPrice(quantity * wish.price).setActionType(action.ordinal())
                .setActionTimestampMillis(System.currentTimeMillis());
        return seller == null ? log : log.setSellerId(seller.id).setSellerName(seller.name);
    }

    /** One page of the wishlists, sorted as asked. */
    private NetworkMessageV2.WishlistListResponseMessage.Builder wishPage(java.util.stream.Stream<Wish> found,
                                                                         NetworkMessageV2.WishlistSortBy sortBy, int page) {
        List<Wish> sorted = found.sorted(switch (sortBy) {
            case WISHLIST_QUANTITY_DESC -> Comparator.comparingInt((Wish wish) -> wish.quantity - wish.fulfilled).reversed();
            case WISHLIST_CREATED_ASC -> Comparator.comparingLong((Wish wish) -> wish.created);
            default -> Comparator.comparingInt((Wish wish) -> wish.price).reversed();
        }).toList();
        int totalPages = Math.max(1, (sorted.size() + pageSize - 1) / pageSize);
        NetworkMessageV2.WishlistListResponseMessage.Builder list = NetworkMessageV2.WishlistListResponseMessage.newBuilder()
                .setCurrentPage(page).setTotalPages(totalPages);
        for (Wish wish : sorted.subList(Math.min(page * pageSize, sorted.size()), Math.min((page + 1) * pageSize, sorted.size()))) {
            list.addWishlists(NetworkMessageV2.TradeHouseWishlistEntry.newBuilder().setId(wish.id).setBuyerName(wish.buyerName)
                    .setItemId(wish.itemId).setQuantity(wish.quantity).setMaxPricePerUnit(wish.price).setTotalBudget(wish.quantity * wish.price)
                    .setCreatedMillis(wish.created).setExpiresMillis(wish.expires)
                    .setStatus((wish.open() || wish.status != WishlistStatus.ACTIVE ? wish.status : WishlistStatus.EXPIRED).getId())
                    .setFulfilledQuantity(wish.fulfilled));
        }
        return list;
    }

    /** From and to index of the history page asked for; sets the page and the page count. */
    private static int[] historyPage(NetworkMessageV2.WishlistComprehensiveHistoryRequestMessage request, int size,
                                     java.util.function.IntConsumer current, java.util.function.IntConsumer total) {
        int perPage = Math.max(1, request.getItemsPerPage());
        current.accept(request.getPage());
        total.accept(Math.max(1, (size + perPage - 1) / perPage));
        return new int[]{Math.min(request.getPage() * perPage, size), Math.min((request.getPage() + 1) * perPage, size)};
    }

    private void remove(Player player, long entryId) {
        Entry entry = entries.get(entryId);
        if (entry == null || entry.ownerId != player.id) {
            violation(player, TradeHouseViolation.ENTITY_SOLD);
            return;
        }
        if (entry.pokemon != null && player.party.size() >= TradeArea.PARTY_SIZE) {
            violation(player, TradeHouseViolation.PARTY_FULL);
            return;
        }
        entries.remove(entryId);
        if (entry.pokemon != null) {
            BoxArea.joinParty(player, entry.pokemon);
            world.send(player, World.message(Type.Trade_House_Pokemon_Removed_Mess).setTradeHousePokemonRemovedMessage(
                    NetworkMessage.TradeHousePokemonRemovedMessage.newBuilder().setOurPokemon(entry.pokemon)));
        } else {
            player.addItem(entry.itemId, entry.quantity);
            sendQuantity(player, entry.itemId);
            world.send(player, World.message(Type.Trade_House_Item_Removed_Mess).setTradeHouseItemRemovedMessage(
                    NetworkMessage.TradeHouseItemRemovedMessage.newBuilder().setItemId(entry.itemId).setQuantity(entry.quantity)));
        }
        summary(player, TradeHouseRequestType.TH_REMOVE);
    }

    private void readd(Player player, long entryId) {
        Entry entry = entries.get(entryId);
        if (entry == null || entry.ownerId != player.id) {
            violation(player, TradeHouseViolation.ENTITY_SOLD);
            return;
        }
        entry.expiryMillis = System.currentTimeMillis() + listedMillis;
        summary(player, TradeHouseRequestType.TH_READD);
    }

    private void buy(Player player, long entryId) {
        Entry entry = entries.get(entryId);
        if (entry == null || entry.expiryMillis <= System.currentTimeMillis()) {
            violation(player, TradeHouseViolation.ENTITY_SOLD);
            return;
        }
        if (entry.ownerId == player.id) {
            world.send(player, World.message(Type.Trade_House_Req_Res_Summ_Mess).setTradeHouseRequestResultSummaryMessage(
                    NetworkMessage.TradeHouseRequestResultSummaryMessage.newBuilder().setTradeHouseRequestType(TradeHouseRequestType.TH_BUY)
                            .setSuccess(false).setErrorCode(TradeHouseError.SERVER_UNKNOWN_ERROR.getCode())));
            return;
        }
        if (entry.price > player.money) {
            violation(player, TradeHouseViolation.NOT_ENOUGH_MONEY);
            return;
        }
        if (entry.pokemon != null && player.party.size() >= TradeArea.PARTY_SIZE) {
            violation(player, TradeHouseViolation.PARTY_FULL);
            return;
        }
        entries.remove(entryId);
        player.money -= entry.price;
        world.send(player, World.message(Type.Cash_Rem_Mess).setCashRemovalMessage(
                NetworkMessage.CashRemovalMessage.newBuilder().setCashToRemove(entry.price).setUpdatedCash(player.money)));
        NetworkMessage.TradeHouseHistory.Builder sale = NetworkMessage.TradeHouseHistory.newBuilder().setBuyer(player.name)
                .setSeller(entry.ownerName).setDate(System.currentTimeMillis()).setItemCost(entry.price)
                .setItemName(name(entry)).setQuantity(entry.quantity);
        if (entry.pokemon != null) {
            BoxArea.joinParty(player, entry.pokemon);
            world.send(player, World.message(Type.Trade_House_Pokemon_Received_Mess).setTradeHousePokemonReceivedMessage(
                    NetworkMessage.TradeHousePokemonReceivedMessage.newBuilder().setOurPokemon(entry.pokemon)));
            sale.setIsPokemonAlpha(entry.pokemon.getIsAlpha()).setIsPokemonShiny(entry.pokemon.getIsShiny())
                    .setNature(entry.pokemon.getNature()).setPokemonIVs(ivs(entry.pokemon));
        } else {
            player.addItem(entry.itemId, entry.quantity);
            world.send(player, World.message(Type.Item_Rec_Mess).setItemRecievedMessage(NetworkMessage.ItemRecievedMessage.newBuilder()
                    .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(entry.itemId).setQuantity(entry.quantity))));
        }
        sales.add(sale.build());
        accounts.merge(entry.ownerId, entry.price, Integer::sum);
        Player seller = world.player(entry.ownerId);
        if (seller != null) {
            world.send(seller, World.message(Type.Trade_House_Item_Sold).setTradeHouseItemSoldMessage(
                    NetworkMessage.TradeHouseItemSoldMessage.newBuilder().setName(name(entry)).setPrice(entry.price).setUsername(player.name)));
        }
        summary(player, TradeHouseRequestType.TH_BUY);
    }

    private void account(Player player) {
        world.send(player, World.message(Type.Trade_House_Account_Details_Mess).setTradeHouseAccountDetailsMessage(
                NetworkMessage.TradeHouseAccountDetailsMessage.newBuilder()
                        .setAccountBalance(accounts.getOrDefault(player.id, 0))
                        .setCurrentlyPlacedItem((int) entries.values().stream().filter(e -> e.ownerId == player.id && e.pokemon == null).count())
                        .setCurrentlyPlacedPokemon((int) entries.values().stream().filter(e -> e.ownerId == player.id && e.pokemon != null).count())
                        .setMaxSlots(maxSlots).setMaxWeekly(maxWeekly).setWeeklyCounter(placed.getOrDefault(player.id, 0))));
    }

    private void withdraw(Player player) {
        int cash = accounts.getOrDefault(player.id, 0);
        if (cash > 0) {
            accounts.remove(player.id);
            player.money += cash;
            world.send(player, World.message(Type.Trade_House_Cash_Withdrawl_Res_Mess).setTradeHouseCashWithdrawlResponseMessage(
                    NetworkMessage.TradeHouseCashWithdrawlResponseMessage.newBuilder().setCash(cash)));
            world.send(player, World.message(Type.Cash_Rec_Mess).setCashReceivedMessage(NetworkMessage.CashReceivedMessage.newBuilder().setCash(cash)));
        }
        summary(player, TradeHouseRequestType.TH_WITHDRAW);
    }

    private String name(Entry entry) {
        if (entry.pokemon != null) {
            PokemonData data = species.get(entry.pokemon.getPokedexNum());
            return data == null ? "" : data.getName();
        }
        ItemData item = items.get(entry.itemId);
        return item == null ? "" : item.getName();
    }

    /** The IVs joined with "/", in stat order. */
    private static String ivs(NetworkMessage.OurPokemonMessage.Builder pokemon) {
        return String.join("/", pokemon.getPokemonStats().getIvsList().stream()
                .sorted(Comparator.comparingInt(NetworkMessage.PokemonStatValue::getStatNum))
                .map(iv -> String.valueOf(iv.getStat())).toList());
    }

    private void summary(Player player, TradeHouseRequestType type) {
        world.send(player, World.message(Type.Trade_House_Req_Res_Summ_Mess).setTradeHouseRequestResultSummaryMessage(
                NetworkMessage.TradeHouseRequestResultSummaryMessage.newBuilder().setTradeHouseRequestType(type).setSuccess(true)));
    }

    private void violation(Player player, TradeHouseViolation violation) {
        world.send(player, World.message(Type.Trade_House_Action_Violation_Mess).setTradeHouseActionViolationMessage(
                NetworkMessage.TradeHouseActionViolationMessage.newBuilder().setViolationCode(violation.getCode())));
    }

    private void sendQuantity(Player player, int itemId) {
        world.send(player, World.message(Type.Item_Qua_Chang_Mess).setItemQuantityChangeMessage(NetworkMessage.ItemQuantityChangeMessage.newBuilder()
                .setItemMessage(NetworkMessage.ItemMessage.newBuilder().setItemId(itemId).setQuantity(player.bag.getOrDefault(itemId, 0)))));
    }
}
