/*
 * Collects one or more costume entries in an editor window and writes each to the shared
 * items.csv, with its two paperdoll images copied under the local assets tree. Each text field's
 * validator previews its image while it is typed, either fetched over HTTP or loaded from a local
 * path. "Add Item" checks the form and moves it into the pending list costumeLists. "Save" sends
 * each pending entry through downloadImages, whose callback gives the entry the next id under a
 * shared lock. Optionally it also writes a bundle row and appends a bundle record naming every
 * pending costume to a JSON file.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.kotcrab.vis.ui.util.InputValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.common.data.PaperDollType;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.validator.routines.UrlValidator;

/**
 * Builds its whole widget tree in the constructor, and the listeners keep working on the captured
 * widgets and on costumeLists for as long as the window exists.
 */
public class AddCostumeDialog extends PBOWindow {

    /**
     * Assigned in addContent only after the Save listener is created, which works because that
     * listener reads this field at click time, not at construction.
     */
    private VisCheckBox addToBundleCheckbox;
    private VisTextField bundleName;

    /**
     * Holds one pending costume: the two image sources (each a URL or a local path), the item
     * name, and the paperdoll type.
     */
    public static class DialogCostumeData {
        private final String mounted;

        private final String nonMounted;

        private final String itemName;

        private final PaperDollType paperDollType;

        /**
         * String.valueOf turns a null source into the four-character text "null", so the getters
         * never return null for the two image fields.
         */
        public DialogCostumeData(String mounted, String nonMounted, String itemName, PaperDollType paperDollType) {
            this.mounted = String.valueOf(mounted);
            this.nonMounted = String.valueOf(nonMounted);
            this.itemName = itemName;
            this.paperDollType = paperDollType;
        }

        public String getMounted() {return mounted;}

        public String getNonMounted() {return nonMounted;}

        public String getItemName() {return itemName;}

        public PaperDollType getPaperDollType() {return paperDollType;}
    }

    /**
     * The pending entries in the order they were added, and also the list of names written to the
     * bundle JSON; Save never clears it.
     */
    List<DialogCostumeData> costumeLists;

    /**
     * pack() sets the window to its contents' preferred size, replacing the width and height set
     * just before it.
     */
    public AddCostumeDialog(MapManager mapManager) {
        super(mapManager);
        addContent();
        addCloseButton();
        centerWindow();
        setWidth(300);
        setHeight(200);
        pack();
    }

    /**
     * The left column holds the input form and the two preview slots, the right column lists the
     * pending entries, and the bottom row holds the action buttons and the bundle controls.
     */
    private void addContent() {
        costumeLists = new ArrayList<>();
        VisTable leftTable = new VisTable();
        VisTable rightTable = new VisTable();

        VisLabel addedItems = new VisLabel("Added Items");
        VisLabel addedItemsType = new VisLabel("Type");
        VisLabel addedItemsName = new VisLabel("Name");
        VisLabel addedItemsDelete = new VisLabel("Delete");

        VisTable addedItemTable = new VisTable();
        VisTextButton addAnotherItem = new VisTextButton("Add Item");

        VisTable root = new VisTable();

        // The type chosen here is stored with the entry and later written upper-cased into the CSV
        // row.
        VisSelectBox<PaperDollType> paperDollTypeVisSelectBox = new VisSelectBox<>();
        paperDollTypeVisSelectBox.setItems(PaperDollType.values());
        leftTable.add(paperDollTypeVisSelectBox).row();

        VisTextField itemName = new VisTextField();
        itemName.setMessageText("Item Name");
        leftTable.add(itemName).row();

        //Image table which contain the 2 images normal and mount
        VisTable imageTable = new VisTable();

        VisTable normalTable = new VisTable();
        VisTable mountTable = new VisTable();

        //NON-mounted field
        VisValidatableTextField nonMountedField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                // The field counts as valid for any well-formed URL, even before the download ends
                // or if it fails, while a local path counts only once it decodes into a Pixmap.
                // Each call clears the preview slot first, so only the latest preview is shown.
                if (UrlValidator.getInstance().isValid(input)) {
                    normalTable.clear();
                    downloadTempImage(input, normalTable);
                    return true;
                } else {
                    normalTable.clear();
                    return accessImagesFromPC(input, normalTable);
                }
            }
        });
        nonMountedField.setMessageText("Costume URL");
        leftTable.add(nonMountedField).row();

        //Mounted costume URL field
        VisValidatableTextField mountField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                // Same rule as the non-mounted field, but this one draws into the mounted preview
                // slot.
                if (UrlValidator.getInstance().isValid(input)) {
                    mountTable.clear();
                    downloadTempImage(input, mountTable);
                    return true;
                } else {
                    mountTable.clear();
                    return accessImagesFromPC(input, mountTable);
                }
            }
        });

        mountField.setMessageText("Mount Costume URL");
        leftTable.add(mountField).row();

        // Checks the form, adds a row to the pending table, records the entry and resets the form
        // for the next item.
        addAnotherItem.addListener(new ChangeListener() {


            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // The name must be non-empty and must not already be in the first column of the
                // internal items.csv, and both image fields must have passed their validators.
                if (!mountField.isInputValid() || !nonMountedField.isInputValid() || itemName.isEmpty() || isNameAlreadyPresentInFile(itemName.getText())) {
                    ClientModule.getClientNotificationService().showNotification("Name already present or invalid data");
                    return;
                }
                // A name that is already pending is dropped without any notification, so each
                // pending name stays unique.
                for (DialogCostumeData dialogCostumeData: costumeLists) {
                    if(itemName.getText().contentEquals(dialogCostumeData.getItemName())) return;
                }

                VisLabel itemType = new VisLabel("");
                itemType.setText(paperDollTypeVisSelectBox.getSelected().toString());
                VisLabel item = new VisLabel("");
                item.setEllipsis(true);
                item.setText(itemName.getText());
                VisTextButton deleteItem = new VisTextButton("X");
                addedItemTable.add(itemType).width(70).padRight(10);
                addedItemTable.add(item).width(150).padRight(10);
                addedItemTable.add(deleteItem).width(50).row();

                // The texts are captured before the fields are cleared just below, since clearing
                // them later would store empty sources.
                costumeLists.add(new DialogCostumeData(mountField.getText(), nonMountedField.getText(), itemName.getText(), paperDollTypeVisSelectBox.getSelected()));
                itemName.clearText();
                normalTable.clear();
                mountTable.clear();
                mountField.clearText();
                nonMountedField.clearText();

                // Each row's delete button refers to its own labels, and it finds the matching
                // entry again by the label's text.
                deleteItem.addListener(new ChangeListener() {
                    @Override
                    public void changed(ChangeEvent changeEvent, Actor actor) {
                        itemType.remove();
                        item.remove();
                        deleteItem.remove();

                        // Breaking right after remove(i) keeps the enhanced for loop from
                        // advancing over the changed list, which would throw
                        // ConcurrentModificationException.
                        int i = 0;
                        for (DialogCostumeData dialogCostumeData : costumeLists) {
                            if(dialogCostumeData.getItemName().contentEquals(item.getText())) {
                                costumeLists.remove(i);
                                break;
                            }
                            ++i;
                        }
                    }
                });
            }
        });

        VisTextButton saveButton = new VisTextButton("Save");
        // Shared by every download callback and by the bundle step, so only one id is computed and
        // appended at a time within this dialog.
        final ReentrantLock fileLock = new ReentrantLock();


        // Starts an asynchronous save for each pending entry and then handles the bundle at once,
        // without waiting for those saves.
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                for (final DialogCostumeData dialogCostumeData : costumeLists) {

                    // URL rows and rows with local file paths, which the add step accepted, pass
                    // this check.
                    if (dialogCostumeData.getItemName().isEmpty() ||
                        isNameAlreadyPresentInFile(dialogCostumeData.getItemName())) {
                        ClientModule.getClientNotificationService().showNotification("Name already present or invalid data");
                        continue;
                    }

                    // Both sources go in one call, so the callback runs only after both files are
                    // present, and it looks each file up by its source string.
                    downloadImages(new String[] {dialogCostumeData.getMounted(), dialogCostumeData.getNonMounted()}, new DownloadCallback() {
                        @Override
                        public void onSuccess(Map<String, FileHandle> downloadedFiles) {
                            ClientModule.getClientNotificationService().showNotification("Saving....");
                            // The lock keeps the count-then-append on items.csv from interleaving,
                            // which would hand two costumes the same id.
                            fileLock.lock();
                            try {
                                // The new id is the file's line count plus one: a file of 120
                                // lines gives id 121.
                                AtomicInteger maxItemId = getMaxItemId();
                                int nextItemId = maxItemId.incrementAndGet();

                                // For name Cape, id 121 and a type printing as hat, this gives
                                // Cape,Customisation,Cape,121,Customisation,HAT,121,,All.
                                String format = "%s,Customisation,%s,%s,Customisation,%s,%s,,%s";
                                String itemData = String.format(format,
                                    dialogCostumeData.getItemName(),
                                    dialogCostumeData.getItemName(),
                                    nextItemId,
                                    dialogCostumeData.getPaperDollType().toString().toUpperCase(Locale.ENGLISH),
                                    nextItemId,
                                    "All");

                                FileHandle mountFileHandle = downloadedFiles.get(dialogCostumeData.getMounted());
                                FileHandle normalFileHandle = downloadedFiles.get(dialogCostumeData.getNonMounted());

                                // The && short-circuits, so the mounted copy is skipped when the
                                // normal copy fails, and the row is appended only when both copies
                                // succeed.
                                if (moveFile(normalFileHandle, "assets/ui/sprite/paperdolls/" + nextItemId + ".png") &&
                                    moveFile(mountFileHandle, "assets/ui/sprite/mounts/paperdoll/" + nextItemId + ".png")) {
                                    appendToCSV(itemData);
                                }
                                // The close is posted to the render thread. It and the chat notice
                                // below run even when no row was appended.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        AddCostumeDialog.this.close();
                                    }
                                });
                                // An IOException from appendToCSV is only printed inside that
                                // method, so this notice still appears after a failed write.
                                ClientModule.getClientNotificationService().showChatNotification("Saved new costume....");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ClientModule.getClientNotificationService().showNotification("Failed to save costume: " + e.getMessage());
                            } finally {
                                fileLock.unlock();
                            }
                        }

                        // A read failure is wrapped here, and the catch in onSuccess turns it into
                        // a failure notification.
                        private AtomicInteger getMaxItemId() {
                            String filePath = "../common/src/main/resources/item/items.csv";
                            try {
                                return new AtomicInteger(Files.readAllLines(Paths.get(filePath)).size());
                            } catch (IOException e) {
                                throw new GdxRuntimeException(e);
                            }
                        }

                        // Copies rather than moves: the temporary download or the user's own file
                        // stays where it was. A null handle, meaning no file was found for that
                        // source, returns false.
                        private boolean moveFile(FileHandle fileHandle, String destinationPath) {
                            if (fileHandle != null) {
                                try {
                                    FileHandle newFileHandle = Gdx.files.local(destinationPath);
                                    // A file left from an earlier save under the same id is
                                    // deleted so the copy replaces it.
                                    if (newFileHandle.exists()) {
                                        newFileHandle.delete();
                                    }
                                    fileHandle.copyTo(newFileHandle);
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ClientModule.getClientNotificationService().showNotification("Failed to save file: " + e.getMessage());
                                }
                            }
                            return false;
                        }

                        // Can be called once for each failing source, and every call closes the
                        // dialog.
                        @Override
                        public void onFailure(Throwable t) {
                            ClientModule.getClientNotificationService().showNotification(t.getMessage());
                            close();
                        }
                    });
                }

                String filePath;
                // Needs the checkbox ticked, a name not already in the first column of the
                // internal items.csv, and a non-empty name. Costume rows from URL downloads are
                // written later, after their callbacks run, so the bundle row may come before them
                // in the file.
                if (addToBundleCheckbox.isChecked() && !checkPresentMount(bundleName.getText()) && !bundleName.isEmpty()) {
                    fileLock.lock();
                    filePath = "../common/src/main/resources/item/items.csv";
                    try {
                        AtomicInteger maxItemId;
                        try {
                            // Uses the same line-count id rule as the costume rows, so the bundle
                            // id is the current line count plus one.
                            maxItemId = new AtomicInteger(Files.readAllLines(Paths.get(filePath)).size());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                        int nextItemId = maxItemId.incrementAndGet();

                        // Leaves the last three columns empty. For bundle Starter at id 122 the
                        // line is Starter,Customisation,Starter,122,Customisation,,,.
                        String bundleFormat = "%s,Customisation,%s,%s,Customisation,,,";
                        String bundleItemData = String.format(bundleFormat,
                            bundleName.getText(),
                            bundleName.getText(),
                            nextItemId);

                        appendToCSV(bundleItemData);
                        // A JSON bundle record is added only when there is at least one pending
                        // entry to list in it.
                        if(!costumeLists.isEmpty()) {
                            addToJson(nextItemId + "");
                        }
                        ClientModule.getClientNotificationService().showNotification("Bundle name added....");
                    } finally {
                        fileLock.unlock();
                    }
                }
            }
        });

        addToBundleCheckbox = new VisCheckBox("Add to a bundle?");
        bundleName = new VisTextField();
        bundleName.setMessageText("Enter Bundle Name");
        bundleName.setDisabled(true);
        // Keeps the bundle name field editable only while the box is ticked.
        addToBundleCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if(addToBundleCheckbox.isChecked()) {
                    bundleName.setDisabled(false);
                } else {
                    bundleName.setDisabled(true);
                }
            }
        });

        // Each slot is 400 wide, so the two previews sit side by side under the Normal and Mounted
        // labels.
        imageTable.add(normalTable).width(400);
        imageTable.add(mountTable).width(400);

        VisTable imageDesc = new VisTable();
        imageDesc.add(new VisLabel("Normal")).padRight(150);
        imageDesc.add(new VisLabel("Mounted")).padLeft(150);

        leftTable.add(imageDesc).row();
        leftTable.add(imageTable).height(300).row();

        VisTable bottomTable = new VisTable();
        root.add(addAnotherItem).padRight(20);
        root.add(saveButton).padRight(20);
        root.add(addToBundleCheckbox).padRight(20);
        root.add(bundleName);

        bottomTable.add(root).width(200);

        rightTable.add(addedItems).colspan(3).row();

        VisTable addedItemsInfo = new VisTable();
        addedItemsInfo.add(addedItemsType).width(70).padRight(10);
        addedItemsInfo.add(addedItemsName).width(150).padRight(10);
        addedItemsInfo.add(addedItemsDelete).width(50);
        rightTable.add(addedItemsInfo).row();

        rightTable.add(addedItemTable);

        add(leftTable).width(700);
        add(rightTable).width(350).top().row();
        add(bottomTable).colspan(2);
    }

    /**
     * Reads items.csv from the internal file tree, not from the relative path that the save code
     * writes to. It returns false when that file is missing and true at the first record whose
     * first column equals the trimmed name.
     */
    private boolean isNameAlreadyPresentInFile(String name) {
        String path = "item/items.csv";
        if (Gdx.files.internal(path).exists()) {
            try (Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                CSVParser records = CSVFormat.EXCEL.parse(in);
                for (CSVRecord record : records) {
                    if (record.get(0).contentEquals(name.trim())) {
                        return true;
                    }
                }
            } catch (IOException e) {
                // Read errors are rethrown unchecked, so they escape the calling button listener.
                throw new GdxRuntimeException(e);
            }
        }
        return false;
    }

    /**
     * Same lookup as isNameAlreadyPresentInFile, applied to the bundle name: a match in the first
     * column means the name is taken.
     */
    private boolean checkPresentMount(String bundleName) {
        String path = "item/items.csv";
        if (Gdx.files.internal(path).exists()) {
            try (Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                CSVParser records = CSVFormat.EXCEL.parse(in);
                for (CSVRecord record : records) {
                    if (record.get(0).contentEquals(bundleName.trim())) {
                        return true;
                    }
                }
            } catch (IOException e) {
                throw new GdxRuntimeException(e);
            }
        }
        return false;
    }


    /**
     * Reads the whole JSON array, appends one record and writes the array back pretty-printed, so
     * the file must already hold a top-level array.
     */
    private void addToJson(String bundleID) {
        String FILE_PATH = "../common/src/main/resources/chest/bundle/hoenn_costume_bundle.json";
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // getAsJsonArray throws IllegalStateException when the top-level value is not an array,
        // and the IOException catch below does not handle that exception.
        try (JsonReader reader = new JsonReader(new FileReader(FILE_PATH))) {
            JsonArray jsonArray = JsonParser.parseReader(reader).getAsJsonArray();

            // The id is stored as a JSON string. For id 122 with entries Cape and Hat the record
            // is {"id":"122","items":[{"quantity":1,"name":"Cape"},{"quantity":1,"name":"Hat"}]}.
            JsonObject newJsonObject = new JsonObject();
            newJsonObject.addProperty("id", bundleID);
            JsonArray newItemsArray = new JsonArray();
            for (DialogCostumeData dialogCostumeData : costumeLists) {
                JsonObject item = new JsonObject();
                item.addProperty("quantity", 1);
                item.addProperty("name", dialogCostumeData.getItemName());
                newItemsArray.add(item);
            }
            newJsonObject.add("items", newItemsArray);

            jsonArray.add(newJsonObject);

            // The writer opens only after the reader has parsed the file, because opening a
            // FileWriter truncates the file.
            try (FileWriter writer = new FileWriter(FILE_PATH)) {
                gson.toJson(jsonArray, writer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads and shows a local image synchronously on the calling thread, and returns whether it
     * decoded, so the validator's answer depends on this result.
     */
    private boolean accessImagesFromPC(String path, final VisTable toModify) {
        if (path.isEmpty()) {
            return false;
        }
        Pixmap pixmap;
        try {
            FileHandle file = new FileHandle(path);
            // A missing or undecodable file throws GdxRuntimeException here, which shows up as a
            // Failed label and a false result.
            pixmap = new Pixmap(file);
        } catch(GdxRuntimeException e) {
            toModify.add(new VisLabel("Failed " + e.getMessage()));
            return false;
        }
        // The Pixmap can be disposed once the Texture is built, because the Texture has its own
        // GPU copy of the pixels.
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        toModify.add(new VisImage(texture));
        return true;
    }

    /**
     * Returns at once, and the preview shows up later. The field's validity does not wait for the
     * result.
     */
    private void downloadTempImage(String url, VisTable toModify) {
        Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        httpRequest.setUrl(url);

        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // Runs on the network thread, so the bytes are copied into a final local for the
                // posted runnable.
                final byte[] imageBytes = httpResponse.getResult();

                // Run on the OpenGL thread
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Pixmap pixmap;
                        try {
                            // Decoding happens inside the posted runnable, so a bad image shows as
                            // a label in the slot rather than throwing on the network thread.
                            pixmap = new Pixmap(imageBytes, 0, imageBytes.length);
                        } catch (GdxRuntimeException e) {
                            toModify.add(new VisLabel("Failed " + e.getMessage()));
                            System.out.println("caught exception");
                            return;
                        }
                        // Create a Texture from the Pixmap
                        Texture texture = new Texture(pixmap);
                        pixmap.dispose();
                        toModify.add(new VisImage(texture));
                    }
                });
            }

            // Network errors and cancellation add a text label to the slot in place of an image.
            @Override
            public void failed(Throwable t) {
                toModify.add(new VisLabel("Failed " + t.getMessage()));
            }

            @Override
            public void cancelled() {
                toModify.add(new VisLabel("Cancelled"));
            }
        });

    }

    /**
     * Appends a line to a CSV file.
     *
     * @param line The line to append.
     */
    public static void appendToCSV(final String line) {
        // Opens the file in append mode and writes a newline before the line, so each row starts
        // on its own line when the file has no trailing newline.
        try {
            String filePath = "../common/src/main/resources/item/items.csv";
            try (FileWriter writer = new FileWriter(filePath, true)) {
                writer.write("\n" + line);
            }
        } catch (IOException e) {
            // Errors are only printed, so callers cannot tell that the row was not written.
            e.printStackTrace();
        }
    }


    /**
     * Downloads images from the given URLs and saves them temporarily.
     * Once all images are downloaded successfully, invokes the callback with the downloaded files.
     * If any download fails, invokes the callback's onFailure method.
     */
    public void downloadImages(String[] imageFields, final DownloadCallback callback) {
        // Entries are keyed by the source string, so two identical sources share one entry while
        // the counter still counts both.
        final Map<String, FileHandle> downloadedFiles = new HashMap<>();

        // Completion is signalled when the counter reaches the number of sources. With one local
        // path and one URL, the path counts 1 at once and the URL response counts 2, which
        // triggers onSuccess.
        final AtomicInteger counter = new AtomicInteger(0);

        // Each source is sorted by the same URL check the validators use, so a field accepted as a
        // local path is treated as a file here.
        for (final String imageField : imageFields) {
            if(UrlValidator.getInstance().isValid(imageField)) {
                // imageField is a URL
                Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
                httpRequest.setUrl(imageField);

                Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                    @Override
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        final byte[] imageBytes = httpResponse.getResult();
                        // Each download gets a random file name, so downloads running at the same
                        // time never share a file.
                        String localPath = UUID.randomUUID() + ".png";
                        FileHandle downloadedFile = Gdx.files.internal(localPath);
                        try (FileOutputStream fos = new FileOutputStream(downloadedFile.file())) {
                            fos.write(imageBytes);
                        } catch (IOException e) {
                            callback.onFailure(e);
                            return;
                        }
                        downloadedFiles.put(imageField, downloadedFile);
                        // onSuccess is posted to the render thread so the save code and the close
                        // run there and not on the network thread.
                        if (counter.incrementAndGet() == imageFields.length) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(downloadedFiles);
                                }
                            });
                        }
                    }
                    @Override
                    public void failed(Throwable t) {
                        // Called on the network thread. The counter is not advanced, so onSuccess
                        // never runs for this batch.
                        callback.onFailure(t);
                    }
                    // Cancellation calls neither callback, so the batch never completes.
                    @Override
                    public void cancelled() {

                    }

                });
            } else {
                // imageField is a file path
                try {
                    // The constructor does not check that the file exists. A bad path is only
                    // found later, when the copy in moveFile fails.
                    FileHandle file = new FileHandle(imageField);
                    downloadedFiles.put(imageField, file);
                    // When every source is a local path, onSuccess runs synchronously inside this
                    // call.
                    if (counter.incrementAndGet() == imageFields.length) {
                        callback.onSuccess(downloadedFiles);
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * Gets either the map from each source string to its file handle, or the error from a failed
     * download or write.
     */
    public interface DownloadCallback {
        void onSuccess(Map<String, FileHandle> downloadedFiles);
        void onFailure(Throwable t);
    }
}
