/*
 * Collects mount entries in an editor window: a type, a name, front and back images given as a URL
 * or a local path, and an animate flag. Each image is previewed as it is typed, and each added
 * entry is listed with a shiny checkbox and a delete button. Save passes each entry's two image
 * strings to downloadImages, whose callback, under a shared lock, copies the images into the mount
 * sprite folders under the next mount id and appends rows to the items and mounts CSVs. With
 * exactly two listed entries the bundle checkbox becomes usable, and Save can then also append a
 * mount_box row and a bundle item row. The pending list is local to addContent and is shared by
 * the add, delete and save listeners.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.util.InputValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.common.data.MountType;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.validator.routines.UrlValidator;

public class AddMountDialog extends PBOWindow {
    /**
     * One pending entry, captured when Add Mount is pressed. Every field except the shiny flag is
     * fixed at that moment, and a listener on the row's checkbox keeps the shiny flag in step, so
     * Save reads the latest state.
     */
    public static class DialogMountData {

        private boolean isShiny;
        private final MountType mountType;
        /**
         * Holds the raw text of the front field, either an http, https or ftp URL or a local path.
         * downloadImages uses this same string as the key of its result map, so the lookup in the
         * save callback only works if it stays unchanged.
         */
        private final String mountFrontUrl;
        private final String mountBackUrl;
        private final String mountName;
        private final boolean animateOnStatic;

        public String getMountName() {
            return mountName;
        }

        public boolean isAnimateOnStatic() {
            return animateOnStatic;
        }

        public MountType getMountType() {
            return mountType;
        }

        public String getMountFrontUrl() {
            return mountFrontUrl;
        }

        public String getMountBackUrl() {
            return mountBackUrl;
        }

        public boolean isShiny() {
            return isShiny;
        }

        public void setShiny(boolean shiny) {
            isShiny = shiny;
        }

        /**
         * The shiny flag is not taken here; it starts false until setShiny is called.
         */
        public DialogMountData(MountType mountType, String mountFrontUrl, String mountBackUrl, String mountName, boolean animateOnStatic) {
            this.mountType = mountType;
            this.mountFrontUrl = mountFrontUrl;
            this.mountBackUrl = mountBackUrl;
            this.mountName = mountName;
            this.animateOnStatic = animateOnStatic;
        }
    }

    /**
     * These two are fields rather than locals because the add, delete and save listeners built in
     * addContent read them. They are assigned later in addContent than those listeners are
     * created, but before any of them can fire.
     */
    private VisCheckBox addToBundleCheckbox;
    private VisTextField bundleName;

    public AddMountDialog(MapManager mapManager) {
        super(mapManager);
        addContent();
        addCloseButton();
        // pack runs last and resizes the window to the preferred size of its content, which
        // replaces the 200 by 200 size set just before it.
        centerWindow();
        setWidth(200);
        setHeight(200);
        pack();
    }

    private void addContent() {
        // Pending entries in the order they were added. The bundle logic reads indexes 0 and 1,
        // and the delete listener finds an entry by its name, which is why names in this list are
        // kept distinct.
        List<DialogMountData> mountLists = new ArrayList<>();

        VisTable leftTable = new VisTable();
        VisTable rightTable = new VisTable();
        VisLabel addedMounts = new VisLabel("Added Mounts");
        VisLabel addedMountsType = new VisLabel("Type");
        VisLabel addedMountsName = new VisLabel("Name");
        VisLabel addedMountsShiny = new VisLabel("Shiny");
        VisLabel addedMountsDelete = new VisLabel("Delete");
        VisTable addedMountTable = new VisTable();
        VisTextButton addAnotherMount = new VisTextButton("Add Mount");
        VisTable root = new VisTable();
        VisTable imageTable = new VisTable();
        VisTable mountFrontTable = new VisTable();
        VisTable mountBackTable = new VisTable();

        final VisSelectBox<MountType> mountTypeSelectBox = new VisSelectBox<>();
        mountTypeSelectBox.setItems(MountType.values());
        mountTypeSelectBox.setSelected(MountType.LAND_POKEMON);
        leftTable.add(mountTypeSelectBox).row();

        final VisTextField mountName = new VisTextField();
        mountName.setMessageText("Mount Name");
        leftTable.add(mountName).row();

        // The validator runs on each change of the text and first clears the preview table, so
        // only the latest result is shown. A string that passes UrlValidator starts an
        // asynchronous preview download and counts as valid at once, before the download finishes.
        // Any other string is treated as a file path and is valid only if a Pixmap can be read
        // from it.
        VisValidatableTextField frontField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                if (UrlValidator.getInstance().isValid(input)) {
                    mountFrontTable.clear();
                    downloadTempImage(input, mountFrontTable);
                    return UrlValidator.getInstance().isValid(input);
                } else {
                    mountFrontTable.clear();
                    return accessImagesFromPC(input, mountFrontTable);
                }
            }
        });
        frontField.setMessageText("Mount Front URL");
        leftTable.add(frontField).row();

        final VisCheckBox animateOnStatic = new VisCheckBox("Animate on Static");
        animateOnStatic.setChecked(true);

        VisValidatableTextField backField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                if (UrlValidator.getInstance().isValid(input)) {
                    mountBackTable.clear();
                    downloadTempImage(input, mountBackTable);
                    return UrlValidator.getInstance().isValid(input);
                } else {
                    mountBackTable.clear();
                    return accessImagesFromPC(input, mountBackTable);
                }
            }
        });
        backField.setMessageText("Mount Back URL");
        leftTable.add(backField).row();
        leftTable.add(animateOnStatic).row();

        // At most one listed row's shiny checkbox can be checked at a time, and none at all is
        // allowed. For example, with rows A and B, checking B after A unchecks A and leaves only B
        // shiny.
        ButtonGroup<VisCheckBox> buttonGroup = new ButtonGroup<>();
        buttonGroup.setMaxCheckCount(1);
        buttonGroup.setMinCheckCount(0);
        buttonGroup.setUncheckLast(true);

        addAnotherMount.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // An entry is accepted only if both image fields are currently valid, the name is
                // non-empty, and the name is absent from the mounts CSV. The loop below then also
                // rejects a name already in the pending list.
                if (frontField.isInputValid() && backField.isInputValid()
                        && !mountName.isEmpty() && !isNameAlreadyPresentInFile(mountName.getText())) {

                    for (DialogMountData dialogMountData : mountLists) {
                        if (mountName.getText().contentEquals(dialogMountData.getMountName())) {
                            ClientModule.getClientNotificationService().showNotification("Name already present in the list");
                            return;
                        }
                    }

                    VisLabel mountType = new VisLabel(mountTypeSelectBox.getSelected().toString());
                    // notPair is never changed, so the expression further down enables the bundle
                    // checkbox when the list holds exactly two entries and disables it for any
                    // other count.
                    boolean notPair = true;
                    mountType.setEllipsis(true);
                    VisLabel mount = new VisLabel("");
                    mount.setText(mountName.getText());
                    mount.setEllipsis(true);
                    VisCheckBox checkBox = new VisCheckBox("");
                    checkBox.setChecked(false);
                    VisTextButton deleteMount = new VisTextButton("X");

                    // Joining the shared group keeps the shiny choice exclusive across all listed
                    // rows.
                    buttonGroup.add(checkBox);
                    VisTable mountInfoTable = new VisTable();

                    // The column widths 150, 220, 50 and 50 match the header row built further
                    // down, so the entry rows line up under their headings.
                    mountInfoTable.add(mountType).width(150).padRight(10);
                    mountInfoTable.add(mount).width(220).padRight(10);
                    mountInfoTable.add(checkBox).width(50).padRight(10);
                    mountInfoTable.add(deleteMount).width(50).row();
                    addedMountTable.add(mountInfoTable).row();

                    // The entry is built from the form fields before they are cleared below;
                    // clearing them first would record empty strings.
                    DialogMountData newData = new DialogMountData(mountTypeSelectBox.getSelected(), frontField.getText(), backField.getText(), mountName.getText(), animateOnStatic.isChecked());
                    newData.setShiny(checkBox.isChecked());

                    checkBox.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent changeEvent, Actor actor) {
                            newData.setShiny(checkBox.isChecked());
                        }
                    });

                    mountLists.add(newData);

                    // Enables the bundle checkbox when the list holds exactly two entries; for any
                    // other count it stays disabled, because notPair is true.
                    addToBundleCheckbox.setDisabled(mountLists.size() == 2 ? false : notPair);

                    mountName.clearText();
                    mountFrontTable.clear();
                    mountBackTable.clear();
                    frontField.clearText();
                    backField.clearText();

                    // Removes the visible row, then removes the first entry whose name matches the
                    // row label. The break right after remove is needed, because continuing a
                    // for-each loop over a list just modified would throw
                    // ConcurrentModificationException.
                    deleteMount.addListener(new ChangeListener() {
                        @Override
                        public void changed(ChangeEvent changeEvent, Actor actor) {
                            mountInfoTable.remove();
                            int i = 0;
                            for (DialogMountData dialogMountData : mountLists) {
                                if (dialogMountData.getMountName().contentEquals(mount.getText())) {
                                    mountLists.remove(i);
                                    break;
                                }
                                i++;
                            }
                            // Re-applies the same rule after a deletion: the bundle checkbox is
                            // enabled only at exactly two entries.
                            addToBundleCheckbox.setDisabled(mountLists.size() == 2 ? false : true);
                        }
                    });

                } else {
                    ClientModule.getClientNotificationService().showNotification("Invalid URL or the Name is empty or the Name is Already Present");
                }
            }
        });

        VisTextButton saveButton = new VisTextButton("Save");
        // The lock covers the synchronous part of Save. The download callbacks below run later
        // and take it again while they read ids and append to the CSVs.
        ReentrantLock fileLock = new ReentrantLock();
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The lock is held for the whole handler, including the early returns, and is
                // released in finally. For entries whose images are both local paths,
                // downloadImages calls onSuccess directly on this thread inside the loop. That
                // callback then takes the lock again, which a ReentrantLock allows to its holding
                // thread.
                fileLock.lock();
                try {
                    // The bundle branch runs only when the checkbox is checked and a bundle name
                    // is typed. It then requires exactly two entries.
                    if (addToBundleCheckbox.isChecked() && !bundleName.isEmpty()) {
                        if (mountLists.size() != 2) {
                            ClientModule.getClientNotificationService().showNotification("Can have only 2 elements");
                            return;
                        }

                        String firstName = mountLists.get(0).getMountName();
                        String secondName = mountLists.get(1).getMountName();

                        // Because && binds tighter than ||, this reads as (any shiny and both
                        // shiny) or (neither shiny). So it rejects two shiny entries and two
                        // normal ones. Example: flags true and false give false for the first part
                        // and false for the second, so the pair passes. An early return here also
                        // skips all per-entry saving below.
                        if ((mountLists.get(0).isShiny() || mountLists.get(1).isShiny()) && (mountLists.get(0).isShiny() && mountLists.get(1).isShiny()) ||
                                (!mountLists.get(0).isShiny() && !mountLists.get(1).isShiny())) {
                            ClientModule.getClientNotificationService().showToast("One Shiny and One Normal Mount Only");
                            return;
                        }

                        // Picks the names by their shiny flag, so the mount_box row always lists
                        // the normal mount and then the shiny one, whatever order they were added
                        // in.
                        String nonShinyName = mountLists.get(0).isShiny() ? mountLists.get(1).getMountName() : mountLists.get(0).getMountName();
                        String shinyName = mountLists.get(0).isShiny() ? mountLists.get(0).getMountName() : mountLists.get(1).getMountName();

                        // The mount_box row is written only when one name contains the other, as
                        // with "Drake" and "Shiny Drake". Otherwise nothing is written and no
                        // message is shown, but the entries below are still saved.
                        if (firstName.contains(secondName) || secondName.contains(firstName)) {

                            String MOUNT_BOX_FORMAT = "%s,%s,%s";
                            // Row layout: bundle name, normal mount name, shiny mount name.
                            String mountBoxData = String.format(MOUNT_BOX_FORMAT, bundleName.getText(), nonShinyName, shinyName);
                            appendToCSV("../common/src/main/resources/item/mount_box.csv", mountBoxData);
                            ClientModule.getClientNotificationService().showToast("Bundle name added....");
                        }
                    }

                    for (DialogMountData dialogMountData : mountLists) {
                        // Entries with URLs or local paths for the images are saved through this
                        // path. The name check reads the form field, which was cleared when the
                        // entry was added.
                        if (!isNameAlreadyPresentInFile(mountName.getText())) {
                            // The back string is passed before the front one; order does not
                            // matter to the callback, which looks each file up by its own string.
                            downloadImages(new String[]{dialogMountData.getMountBackUrl(), dialogMountData.getMountFrontUrl()}, new DownloadCallback() {
                                @Override
                                public void onSuccess(Map<String, FileHandle> downloadedFiles) {
                                    fileLock.lock();
                                    try {
                                        ClientModule.getClientNotificationService().showToast("Saving....");

                                        // Ids come from line counts. The next item id is the
                                        // items.csv line count plus one. The next mount id is the
                                        // mounts.csv line count minus one, plus one. Example: a
                                        // mounts.csv with 41 lines gives mount id 41, and an
                                        // items.csv with 41 lines gives item id 42. Each append
                                        // adds one line, so the next entry's callback reads counts
                                        // one higher. Holding the lock keeps this read and the
                                        // appends below together for one entry.
                                        AtomicInteger maxItemId = getMaxItemId();
                                        int nextItemId = maxItemId.incrementAndGet();

                                        AtomicInteger maxMountId = getMaxMountId();
                                        int nextMountId = maxMountId.incrementAndGet();

                                        // Item row: name, Customisation, the name again, the new
                                        // item id, Mount, then three empty columns.
                                        String NEXT_ITEM_FORMAT = "%s,Customisation,%s,%s,Mount,,,";
                                        String itemData = String.format(NEXT_ITEM_FORMAT, dialogMountData.getMountName(), dialogMountData.getMountName(), nextItemId);

                                        // Mount row: name, type, 0, 36, the new mount id, the
                                        // animate flag, then two empty columns.
                                        String NEXT_MOUNT_FORMAT = "%s,%s,0,36,%s,%s,,";
                                        String mountData = String.format(NEXT_MOUNT_FORMAT, dialogMountData.getMountName(), dialogMountData.getMountType(), nextMountId, dialogMountData.isAnimateOnStatic());

                                        FileHandle frontHandle = downloadedFiles.get(dialogMountData.getMountFrontUrl());
                                        FileHandle backHandle = downloadedFiles.get(dialogMountData.getMountBackUrl());

                                        // Both sprites are named after the new mount id, which
                                        // links them to the mounts row written below.
                                        boolean frontSaved = moveFile(frontHandle, "assets/ui/sprite/mounts/mount_front/" + nextMountId + ".png");
                                        boolean backSaved = moveFile(backHandle, "assets/ui/sprite/mounts/mount_back/" + nextMountId + ".png");

                                        // The CSV rows are appended only when both copies
                                        // succeeded. A sprite already copied before a failure
                                        // stays where it is.
                                        if (frontSaved && backSaved) {
                                            appendToCSV("../common/src/main/resources/item/items.csv", itemData);
                                            appendToCSV("../common/src/main/resources/item/mounts.csv", mountData);
                                        }

                                        close();
                                        ClientModule.getClientNotificationService().showToast("Saved new costume....");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ClientModule.getClientNotificationService().showNotification("Error saving costume: " + e.getMessage());
                                    } finally {
                                        fileLock.unlock();
                                    }
                                }

                                // Counts every line of items.csv, including any header or blank
                                // lines. An IOException becomes a RuntimeException, which the
                                // catch in onSuccess reports as a save error.
                                private AtomicInteger getMaxItemId() {
                                    String filePath = "../common/src/main/resources/item/items.csv";
                                    try {
                                        // Get list of lines in the file
                                        AtomicInteger lineCount = new AtomicInteger(Files.readAllLines(Paths.get(filePath)).size());
                                        return lineCount;
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                // Same count as for items, but for mounts.csv and minus one line.
                                // For a file of one header and 40 rows it returns 40.
                                private AtomicInteger getMaxMountId() {
                                    String filePath = "../common/src/main/resources/item/mounts.csv";
                                    try {
                                        // Get list of lines in the file
                                        AtomicInteger lineCount = new AtomicInteger(Files.readAllLines(Paths.get(filePath)).size() - 1);
                                        return lineCount;
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                // Copies the file, first deleting any existing target, so a file
                                // from an earlier save with the same id is replaced. The source is
                                // left in place. A null handle, meaning the entry's string had no
                                // result in the map, returns false without any message.
                                private boolean moveFile(FileHandle fileHandle, String path) {
                                    if (fileHandle != null) {
                                        try {
                                            FileHandle newFileHandle = Gdx.files.local(path);
                                            if (newFileHandle.exists()) {
                                                newFileHandle.delete();
                                            }
                                            fileHandle.copyTo(newFileHandle);
                                            return true;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ClientModule.getClientNotificationService().showNotification("Failed to save file: " + e.getMessage());
                                            return false;
                                        }
                                    }
                                    return false;
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    t.printStackTrace();
                                    ClientModule.getClientNotificationService().showNotification(t.getMessage());
                                    close();
                                }
                            });
                        }
                    }

                    // Runs on this thread before any URL download finishes, so the bundle item row
                    // can be appended ahead of those entries' rows. Example: items.csv has 41
                    // lines, so the bundle gets id 42; a later callback then reads 42 lines and
                    // gives its entry id 43. This block is reached only past the size and shiny
                    // checks above, and does not depend on the name-containment test.
                    if (addToBundleCheckbox.isChecked() && !checkPresentMount(bundleName.getText()) && !bundleName.isEmpty()) {
                        String filePath = "../common/src/main/resources/item/items.csv";
                        try {
                            // Get list of lines in the file
                            AtomicInteger maxItemID = new AtomicInteger(Files.readAllLines(Paths.get(filePath)).size());
                            int nextItemId = maxItemID.incrementAndGet();

                            String NEXT_ITEM_FORMAT = "%s,Customisation,%s,%s,Mount,,,";
                            // The description takes the first listed entry's name, whichever of
                            // the two is the shiny one.
                            String bundleItemData = String.format(NEXT_ITEM_FORMAT, bundleName.getText(), "Chest which can generate either a basic (90%) or shiny (10%) " + mountLists.get(0).getMountName() + ".", nextItemId);
                            appendToCSV("../common/src/main/resources/item/items.csv", bundleItemData);
                            ClientModule.getClientNotificationService().showNotification("Bundle name added....");
                        } catch (IOException e) {
                            e.printStackTrace();
                            ClientModule.getClientNotificationService().showNotification("Failed to add bundle: " + e.getMessage());
                        }
                    }
                } finally {
                    fileLock.unlock();
                }
            }
        });

        VisTextButton editButton = new VisTextButton("Edit");
        editButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                // Opens the edit dialog on the same stage; this window stays open behind it.
                EditMountDialog editMountDialog = new EditMountDialog();
                getStage().addActor(editMountDialog);
            }
        });

        // Created disabled. Only the add and delete listeners enable it, and only when the list
        // holds exactly two entries.
        addToBundleCheckbox = new VisCheckBox("Add to a bundle?");
        addToBundleCheckbox.setDisabled(true);

        bundleName = new VisTextField();
        bundleName.setMessageText("Enter Bundle Name");
        bundleName.setDisabled(true);

        // Makes the bundle name field editable only while the checkbox is checked.
        addToBundleCheckbox.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                if (addToBundleCheckbox.isChecked()) {
                    bundleName.setDisabled(false);
                } else {
                    bundleName.setDisabled(true);
                }
            }
        });

        // The two preview tables are 400 wide each. The validators clear them and add the image or
        // an error label to them.
        imageTable.add(mountFrontTable).width(400);
        imageTable.add(mountBackTable).width(400);

        VisTable imageDesc = new VisTable();
        imageDesc.add(new VisLabel("Mount Front")).padRight(150);
        imageDesc.add(new VisLabel("Mount Back")).padLeft(150);
        leftTable.add(imageDesc).row();
        leftTable.add(imageTable).height(300).row();

        VisTable bottomTable = new VisTable();

        root.add(addAnotherMount).padRight(20);
        root.add(saveButton).padRight(20);
        root.add(editButton).padRight(20);
        root.add(addToBundleCheckbox).padRight(20);
        root.add(bundleName);

        bottomTable.add(root).width(200);

        rightTable.add(addedMounts).colspan(3).row();

        VisTable addedMountsInfo = new VisTable();
        addedMountsInfo.add(addedMountsType).width(150).padRight(10);
        addedMountsInfo.add(addedMountsName).width(220).padRight(10);
        addedMountsInfo.add(addedMountsShiny).width(50).padRight(10);
        addedMountsInfo.add(addedMountsDelete).width(50);

        rightTable.add(addedMountsInfo).row();
        rightTable.add(addedMountTable);

        add(leftTable).width(800);
        add(rightTable).width(600).top().row();
        // The bottom row spans both columns of the row above it.
        add(bottomTable).width(1200).colspan(2);
    }

    /**
     * Reads the mounts CSV through Gdx internal files, not through the relative path that Save
     * appends to. It compares the first column of every record, header included, exactly and
     * case-sensitively with the trimmed name. A missing file gives false, and a read error is
     * rethrown as a GdxRuntimeException.
     */
    private boolean isNameAlreadyPresentInFile(String name) {
        final String path = "item/mounts.csv";
        if (Gdx.files.internal(path).exists()) {
            try (final Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                final CSVParser records = CSVFormat.EXCEL.parse(in);
                for (final CSVRecord record : records) {
                    if (record.get(0).contentEquals(name.trim())) {
                        return true;
                    }
                }
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }
        }

        return false;
    }

    /**
     * The same check as the mounts one, run against the first column of the items CSV, for the
     * bundle name.
     */
    private boolean checkPresentMount(String bundleName) {
        final String path = "item/items.csv";
        if (Gdx.files.internal(path).exists()) {
            try (final Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                final CSVParser records = CSVFormat.EXCEL.parse(in);
                for (final CSVRecord record : records) {
                    if (record.get(0).contentEquals(bundleName.trim())) {
                        return true;
                    }
                }
            } catch (final IOException e) {
                throw new GdxRuntimeException(e);
            }
        }

        return false;
    }

    /**
     * Sends an HTTP GET and reads the response bytes on the network thread. Decoding them into a
     * Pixmap and uploading a Texture is posted to the render thread, because textures need the GL
     * context.
     */
    private void downloadTempImage(String url, VisTable toModify) {
        final Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        httpRequest.setUrl(url);
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                final byte[] imageBytes = httpResponse.getResult();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Pixmap pixmap;
                        try {
                            // Undecodable bytes throw a GdxRuntimeException here, which becomes a
                            // "Failed" label in place of the image.
                            pixmap = new Pixmap(imageBytes, 0, imageBytes.length);
                        } catch (GdxRuntimeException e) {
                            toModify.add(new VisLabel("Failed " + e.getMessage()));
                            System.out.println("caught exception");
                            return;
                        }
                        Texture texture = new Texture(pixmap);
                        // The Texture has already taken the pixel data, so the Pixmap can be
                        // disposed.
                        pixmap.dispose();
                        toModify.add(new VisImage(texture));
                    }
                });
            }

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
     * Returns false for an empty path or a file that cannot be read as a Pixmap; either way the
     * validator marks the field invalid. The Pixmap load serves only as the readability check, and
     * the Texture is then loaded from the file a second time. The path is used as given, absolute
     * or relative to the working directory.
     */
    private boolean accessImagesFromPC(String path, VisTable toModify) {
        if (path.isEmpty()) return false;

        Pixmap pixmap;
        try {
            final FileHandle file = new FileHandle(path);
            pixmap = new Pixmap(file);
        } catch (GdxRuntimeException e) {
            toModify.add(new VisLabel("Failed " + e.getMessage()));
            return false;
        }

        final FileHandle file = new FileHandle(path);
        final Texture texture = new Texture(file);
        pixmap.dispose();
        toModify.add(new VisImage(texture));
        return true;
    }

    /**
     * Writes a line break before the row, so each call adds exactly one line to the file, and the
     * line-count ids grow by one per row. An IOException is printed and swallowed, so the caller
     * carries on as if the write succeeded.
     */
    public static void appendToCSV(String filePath, String line) {
        try (FileWriter writer = new FileWriter(filePath, true)) {
            writer.write("\n" + line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves each string to a file handle and stores it in the map under that exact string. URL
     * strings are downloaded into a new file; other strings are used as local paths. The counter
     * counts completions, and onSuccess fires once, when it reaches the array length. Failures do
     * not count, so after any failure onSuccess never fires. Example: a URL back and a local front
     * give 1 at once and 2 when the response arrives, which posts onSuccess. Two local paths call
     * onSuccess synchronously during the loop.
     */
    public void downloadImages(String[] mountFields, DownloadCallback callback) {
        Map<String, FileHandle> downloadedFiles = new HashMap<>();
        AtomicInteger counter = new AtomicInteger(0);

        for (String mountField : mountFields) {
            if (mountField.startsWith("https://") || mountField.startsWith("ftp://") || mountField.startsWith("http://")) {
                Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
                httpRequest.setUrl(mountField);
                Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                    @Override
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        final byte[] imageBytes = httpResponse.getResult();
                        // The random UUID name keeps each download in its own file, so two images
                        // never overwrite each other.
                        final String localPath = UUID.randomUUID() + ".png"; // Generate a random filename
                        final FileHandle downloadedFile = Gdx.files.internal(localPath);

                        try (FileOutputStream fos = new FileOutputStream(downloadedFile.file())) {
                            fos.write(imageBytes);
                        } catch (IOException e) {
                            callback.onFailure(e);
                            return;
                        }

                        downloadedFiles.put(mountField, downloadedFile);
                        if (counter.incrementAndGet() == mountFields.length) {
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted to the render thread, so the save callback runs there
                                    // rather than on the network thread.
                                    callback.onSuccess(downloadedFiles);
                                }
                            });
                        }
                    }

                    @Override
                    public void failed(Throwable t) {
                        callback.onFailure(t);
                    }

                    // A cancelled request leaves the counter short, so neither callback runs for
                    // that call.
                    @Override
                    public void cancelled() {
                        // Do nothing
                    }
                });
            } else {
                try {
                    // Builds a plain FileHandle from the local handle's path string, so the
                    // entry's file is addressed by that same path.
                    final String path = String.valueOf(Gdx.files.local(mountField));
                    final FileHandle file = new FileHandle(path);
                    downloadedFiles.put(mountField, file);
                    if (counter.incrementAndGet() == mountFields.length) {
                        callback.onSuccess(downloadedFiles);
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        }
    }

    /**
     * onSuccess receives the map keyed by the exact strings passed to downloadImages. onFailure
     * may be called more than once for one call, once per failing element.
     */
    public interface DownloadCallback {
        void onSuccess(Map<String, FileHandle> downloadedFiles);

        void onFailure(Throwable t);
    }
}
