/*
 * Writes CSV exports of trade, trade-house, dropped-item pickup and crew storage logs, taking the
 * records as network message objects. Each public method takes the same path: it builds a file
 * under local storage in "export/", named after the player or crew, empties it, appends one header
 * line, then appends one formatted line per record. The file is reopened in append mode for every
 * record, so rows written before a failure stay in the file. The shared Gson instance turns IV
 * strings stored as JSON into separate stat columns. The methods need no call order, since each
 * one rewrites only its own file.
 */
package com.jalvera.game.client.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvera.common.crew.CrewStorageEntityType;
import com.jalvera.common.crew.StorageActionType;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.common.utils.DateTimeProvider;

import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class LogsExporter {

    // ------ Instance fields and methods ------

    Gson gson = new Gson();

    public LogsExporter() {
    }

    // Export the list of all player trade logs
    public void exportPlayerTradeLogs(List<NetworkProtocol.NetworkMessage.TradeLogData> tradeLogDataList, String playerName) {
        // The name comes from playerName, so a player "p1" gets "export/p1_trade_logs_export.csv";
        // a second export for the same player overwrites that file.
        FileHandle file = Gdx.files.local("export/" + playerName + "_trade_logs_export.csv");
        // Writing an empty string without append empties or creates the file, so the appends that
        // follow start from a blank file instead of adding to an older export.
        file.writeString("", false);

        // The file was just emptied, so this append makes the header its first line; if this write
        // throws, the exception is dropped and the rows are still appended below it.
        try (FileWriter writer = new FileWriter(file.path(), true)) {
            // Write the headers once at the beginning
            String format = "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s";
            String headers = String.format(
                    format,
                    "Date",
                    "Sender",
                    "Reciever",
                    "Item Type",
                    "Object Name",
                    "Same IP Trade",
                    "Same Device Trade",
                    "Reciever",
                    "Is Shiny",
                    "Nature",
                    "Base HP",
                    "DEF",
                    "ATK",
                    "SP DEF",
                    "SPEED",
                    "SP ATK"
            );

            writer.write(headers + "\n");
        } catch (Exception e) {
        }

        // Each record opens and closes its own FileWriter, so an exception on one record is
        // printed and the loop goes on to the next record.
        for (NetworkProtocol.NetworkMessage.TradeLogData data : tradeLogDataList) {
            // The locals start empty and are only filled inside the try, so a record that fails is
            // never partly formatted into a row.
            String date = "";
            String sender = "";
            String reciever = "";
            String itemType = "";
            String objectName = "";
            String sameIpTrade = "";
            String sameDeviceTrade = "";
            String recieverUsername = "";
            String isShiny = "";
            String nature = "";
            String pokeIvs = "";

            try (FileWriter writer = new FileWriter(file.path(), true)) {
                // Write data rows
                String dataFormat = "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s";

                // IVs stored as JSON are flattened into their values, one column each
                if(data.getPokemonIVs().startsWith("{\"BASE_HP\""))
                {
                    // Only IV text that begins with a BASE_HP key is parsed here; any other text
                    // goes into the row unchanged.
                    String coreVals = "";
                    Type statType = new TypeToken<Map<String, Integer>>() {}.getType();
                    // Gson's default map keeps the key order of the JSON, so the values come out
                    // in the order the string lists them.
                    Map<String, Integer> resultMap = gson.fromJson(data.getPokemonIVs().toString(), statType);
                    for(Map.Entry<String,Integer> entry: resultMap.entrySet())
                    {
                        Integer val = entry.getValue();
                        coreVals += val + ",";
                    }

                    // Cutting the last character drops the trailing comma, so
                    // {"BASE_HP":31,"DEF":20} builds "31,20," and becomes "31,20"; a successful
                    // parse of text starting with that key holds at least one entry, so the length
                    // here is never zero.
                    pokeIvs = coreVals.substring(0, coreVals.length()-1);
                }
                else
                {
                    // Text that is not JSON fills a single field as it is.
                    pokeIvs = data.getPokemonIVs();
                }

                date = data.getDate();
                sender = data.getSender();
                reciever = data.getReceiver();
                itemType = data.getTradeItemType();
                objectName = data.getObjectName();
                // Boolean flags are written as the words "Yes" and "No".
                sameIpTrade = data.getTradedWithSameIp() ? "Yes" : "No";
                sameDeviceTrade = data.getTradedWithSameDevice() ? "Yes" : "No";
                // The receiver fills both the third and the eighth column, matching the two
                // "Reciever" headers.
                recieverUsername = data.getReceiver();
                isShiny = data.getIsPokemonShiny() ? "Yes" : "No";
                nature = data.getNature();

                // The flattened IVs go into the last %s, so their own commas spread them across
                // the stat columns that follow Nature.
                String dataRow = String.format(
                        dataFormat,
                        date,
                        sender,
                        reciever,
                        itemType,
                        objectName,
                        sameIpTrade,
                        sameDeviceTrade,
                        recieverUsername,
                        isShiny,
                        nature,
                        pokeIvs
                );
                writer.write(dataRow + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Export the list of all player trade house logs
    public void exportPlayerTradeHouseLogs(List<NetworkProtocol.NetworkMessage.TradeHouseHistory> sellHistory, List<NetworkProtocol.NetworkMessage.TradeHouseHistory> buyHistory, String playerName) {
        // A player "p1" gets "export/p1_trade_house_logs_export.csv"; as with the other exports, a
        // new run empties and replaces it.
        FileHandle file = Gdx.files.local("export/" + playerName + "_trade_house_logs_export.csv");
        file.writeString("", false);

        // The header is appended right after the file is emptied; an exception here is dropped and
        // the rows are still written.
        try (FileWriter writer = new FileWriter(file.path(), true)) {
            // Write the headers once at the beginning
            String format = "%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s";
            String headers = String.format(
                    format,
                    "Date",
                    "Trade Type",
                    "Item Name",
                    "Item Cost",
                    "Quantity",
                    "Seller/Buyer",
                    "Nature",
                    "Is Shiny",
                    "SP DEF",
                    "Base HP",
                    "ATK",
                    "DEF",
                    "SPEED",
                    "SP ATK"
                    );

            writer.write(headers + "\n");
        } catch (Exception e) {
        }

        // Sell records are all written before any buy record, into the same file, and the Trade
        // Type column tells the two apart.
        for (NetworkProtocol.NetworkMessage.TradeHouseHistory dataRecord : sellHistory) {
            String date = "";
            String tradeType = "";
            String sellPokemonName = "";
            String itemCost = "";
            String quantity = "";
            String seller = "";
            String nature = "";
            String isShiny = "";
            String pokeIvs = "";

            try (FileWriter writer = new FileWriter(file.path(), true)) {
                // Write data rows
                String dataFormat = "%s,%s,%s,%s,%s,%s,%s,%s,%s";

                // This check looks for a first key starting with "Special" instead of BASE_HP as
                // in the trade export; IV text in any other form is copied unchanged.
                if(dataRecord.getPokemonIVs().startsWith("{\"Special"))
                {
                    String coreVals = "";
                    Type statType = new TypeToken<Map<String, Integer>>() {}.getType();
                    // The values are joined in the key order of the JSON, so {"Special...":5,...}
                    // yields "5,..." with the trailing comma cut off below.
                    Map<String, Integer> resultMap = gson.fromJson(dataRecord.getPokemonIVs().toString(), statType);
                    for(Map.Entry<String,Integer> entry: resultMap.entrySet())
                    {
                        Integer val = entry.getValue();
                        coreVals += val + ",";
                    }

                    pokeIvs = coreVals.substring(0, coreVals.length()-1);
                }
                else
                {
                    pokeIvs = dataRecord.getPokemonIVs();
                }

                // The date is formatted by DateTimeProvider here, whereas the trade export writes
                // getDate() as it is.
                date = DateTimeProvider.formatToClientDate(dataRecord.getDate());
                tradeType = "Sell";
                sellPokemonName = dataRecord.getItemName();
                // Cost and quantity are numbers, turned into text with String.valueOf before
                // formatting.
                itemCost = String.valueOf(dataRecord.getItemCost());
                quantity = String.valueOf(dataRecord.getQuantity());
                seller = dataRecord.getBuyer();
                nature = dataRecord.getNature();
                isShiny = dataRecord.getIsPokemonShiny() ? "Yes" : "No";

                // Nine fields are formatted, and the flattened IVs spread over the stat header
                // columns that follow Is Shiny.
                String dataRow = String.format(
                        dataFormat,
                        date,
                        tradeType,
                        sellPokemonName,
                        itemCost,
                        quantity,
                        seller,
                        nature,
                        isShiny,
                        pokeIvs
                );

                writer.write(dataRow + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The buy loop repeats the sell loop into the same file, with Trade Type "Buy" and the
        // party taken from getSeller().
        for (NetworkProtocol.NetworkMessage.TradeHouseHistory dataRecord : buyHistory) {
            String date = "";
            String tradeType = "";
            String purchasedPokemonName = "";
            String itemCost = "";
            String quantity = "";
            String seller = "";
            String nature = "";
            String isShiny = "";
            String pokeIvs = "";

            // Each buy record also opens its own writer, so one record that fails is printed and
            // skipped without stopping the rest.
            try (FileWriter writer = new FileWriter(file.path(), true)) {
                // Write data rows
                String dataFormat = "%s,%s,%s,%s,%s,%s,%s,%s,%s";

                if(dataRecord.getPokemonIVs().startsWith("{\"Special"))
                {
                    String coreVals = "";
                    Type statType = new TypeToken<Map<String, Integer>>() {}.getType();
                    Map<String, Integer> resultMap = gson.fromJson(dataRecord.getPokemonIVs().toString(), statType);
                    for(Map.Entry<String,Integer> entry: resultMap.entrySet())
                    {
                        Integer val = entry.getValue();
                        coreVals += val + ",";
                    }

                    pokeIvs = coreVals.substring(0, coreVals.length()-1);
                }
                else
                {
                    pokeIvs = dataRecord.getPokemonIVs();
                }

                date = DateTimeProvider.formatToClientDate(dataRecord.getDate());
                tradeType = "Buy";
                purchasedPokemonName = dataRecord.getItemName();
                itemCost = String.valueOf(dataRecord.getItemCost());
                quantity = String.valueOf(dataRecord.getQuantity());
                seller = dataRecord.getSeller();
                nature = dataRecord.getNature();
                isShiny = dataRecord.getIsPokemonShiny() ? "Yes" : "No";

                String dataRow = String.format(
                        dataFormat,
                        date,
                        tradeType,
                        purchasedPokemonName,
                        itemCost,
                        quantity,
                        seller,
                        nature,
                        isShiny,
                        pokeIvs
                );
                writer.write(dataRow + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Export the list of all player dropped item pickup logs
    public void exportPlayerDroppedItemPickupLogs(List<NetworkProtocol.NetworkMessage.DroppedItemPickupLogData> droppedItemPickupLogDataList, String playerName) {
        // A player "p1" gets "export/p1_drop_logs_export.csv", which is emptied and recreated on
        // each export.
        FileHandle file = Gdx.files.local("export/" + playerName + "_drop_logs_export.csv");
        file.writeString("", false);

        try (FileWriter writer = new FileWriter(file.path(), true)) {
            // Write the headers once at the beginning
            String format = "%s,%s,%s,%s,%s,%s,%s";
            String headers = String.format(
                    format,
                    "Date",
                    "Dropped By",
                    "Item Name",
                    "Picked By",
                    "Quantity",
                    "Same IP Address",
                    "Same Mac Address"
            );

            writer.write(headers + "\n");
        } catch (Exception e) {
        }

        // Each pickup record appends one line, and an exception for one record prints its stack
        // trace and moves on.
        for (NetworkProtocol.NetworkMessage.DroppedItemPickupLogData data : droppedItemPickupLogDataList) {
            String date = "";
            String droppedByUsername = "";
            String itemName = "";
            String pickedByUsername = "";
            String quantity = "";
            String sameIpAddress = "";
            String sameMacAddress = "";

            try (FileWriter writer = new FileWriter(file.path(), true)) {
                // Write data rows
                String dataFormat = "%s,%s,%s,%s,%s,%s,%s";

                Boolean sameIp = data.getDroppedByIpAddress().equals(data.getPickedByIpAddress())
                        ? true : false;
                // Same-MAC is judged the same way, by comparing the two address strings for
                // equality.
                Boolean sameMac = data.getDroppedByMacAddress().equals(data.getPickedByMacAddress())
                        ? true : false;

                date = data.getDate();
                droppedByUsername = data.getDroppedByUsername();
                itemName = data.getItemName();
                pickedByUsername = data.getPickedByUsername();
                // The numeric quantity is turned into text so that every format argument is a
                // string.
                quantity = String.valueOf(data.getQuantity());
                sameIpAddress = sameIp ? "Yes" : "No";
                sameMacAddress = sameMac ? "Yes" : "No";

                String dataRow = String.format(
                        dataFormat,
                        date,
                        droppedByUsername,
                        itemName,
                        pickedByUsername,
                        quantity,
                        sameIpAddress,
                        sameMacAddress
                );
                writer.write(dataRow + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Export the list of all crew storage logs
    public void exportCrewsLogs(List<NetworkProtocol.NetworkMessage.CrewStorageLog> crewStorageLogList, String userName, String crewName) {
        // Crew exports can be scoped to one user, and the user name, when there is one, becomes a
        // prefix of the file name.
        FileHandle file = null;
        // For user "u1" and crew "Red" the file is "export/u1_Red_logs_export.csv"; with an empty
        // userName it is "export/Red_logs_export.csv".
        if(!userName.equals("") && !userName.isEmpty()){
            file = Gdx.files.local("export/" + userName + "_" + crewName + "_logs_export.csv");
        }else{
            file = Gdx.files.local("export/" + crewName + "_logs_export.csv");
        }
        file.writeString("", false);

        // The header is the first line after the file is emptied; an exception while writing it is
        // dropped.
        try (FileWriter writer = new FileWriter(file.path(), true)) {
            // Write the headers once at the beginning
            String format = "%s,%s,%s,%s,%s,%s,%s";
            String headers = String.format(
                    format,
                    "Date",
                    "Time",
                    "Performed By",
                    "Item Type",
                    "Action",
                    "Quantity",
                    "Name"
            );

            writer.write(headers + "\n");
        } catch (Exception e) {
        }

        for (NetworkProtocol.NetworkMessage.CrewStorageLog crewStorageLog : crewStorageLogList) {
            String date = "";
            String time = "";
            String performedBy = "";
            String itemType = "";
            String action = "";
            String quantity = "";
            String name = "";

            // Every storage log entry reopens the file to append, so a bad entry is printed and
            // skipped while the others are still written.
            try (FileWriter writer = new FileWriter(file.path(), true)) {
                // Write data rows
                String dataFormat = "%s,%s,%s,%s,%s,%s,%s";

                // The numeric ids in the log are turned into enum constants through fromId, and
                // name() gives their constant text.
                String itemTypeAsString = CrewStorageEntityType.Companion.fromId(crewStorageLog.getStorageEntityType()).name();
                String actionAsString = StorageActionType.Companion.fromId(crewStorageLog.getStorageAction()).name();

                // One epoch value feeds both the date and the time columns, formatted for the
                // client.
                date = DateTimeProvider.formatToClientDate(crewStorageLog.getEpoch());
                time = DateTimeProvider.formatToClientTime(crewStorageLog.getEpoch());
                performedBy = crewStorageLog.getPerformedBy();
                // Only the first character keeps its case and the rest is lowercased, so a
                // constant named "ABC_DEF" is shown as "Abc_def".
                itemType = itemTypeAsString.charAt(0) + itemTypeAsString.substring(1).toLowerCase();
                action = actionAsString.charAt(0) + actionAsString.substring(1).toLowerCase();
                quantity = String.valueOf(crewStorageLog.getQuantity());
                name = crewStorageLog.getName();

                String dataRow = String.format(
                        dataFormat,
                        date,
                        time,
                        performedBy,
                        itemType,
                        action,
                        quantity,
                        name
                );
                writer.write(dataRow + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
