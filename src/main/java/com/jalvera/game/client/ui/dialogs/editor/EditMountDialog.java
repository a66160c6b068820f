/*
 * Lets the user view and replace the front and back sprite images of an existing mount. The mount
 * list is read once from a CSV file. Picking a mount fills both path fields and previews them.
 * Editing a field previews a web image or a local file. Saving resolves both fields through
 * downloadImages, which reports back through a DownloadCallback once both sources are available,
 * and then copies each file over the mount's sprite in the local assets folder.
 */
package com.jalvera.game.client.ui.dialogs.editor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.ui.dialogs.PBOWindow;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.validator.routines.UrlValidator;

public class EditMountDialog extends PBOWindow {
    private String initialBackUrl;
    private String initialFrontUrl;

    /**
     * Filled by getMountData inside addContent before the select box is built. Both the listeners
     * and getAllMountNames read it afterwards.
     */
    List<MountData> mountDataList;

    public EditMountDialog() {
        // The content is built before pack so the window can size itself around the 800x600 root
        // table.
        addContent();
        addCloseButton();

        centerWindow();

        setWidth(200);
        setHeight(200);
        pack();
    }

    private void addContent() {
        VisTable root = new VisTable();
        VisTable leftTable = new VisTable();
        VisTable rightTable = new VisTable();

        mountDataList = new ArrayList<>();

        // This has to run before getAllMountNames below, or the select box would start empty.
        getMountData();

        VisTable frontMountLabel = new VisTable();
        VisTable backMountLabel = new VisTable();

        frontMountLabel.add(new VisLabel("Mount Front"));
        backMountLabel.add(new VisLabel("Mount Back"));

        VisTextField frontUrl = new VisTextField("");
        VisTable frontImage = new VisTable();

        // Runs on every edit of the field. The old preview is cleared first so each change shows
        // exactly one image or one error label.
        frontUrl.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                frontImage.clear();

                // Text that passes the URL check is fetched over the network. Anything else,
                // including a half-typed URL, is tried as a file path.
                if (UrlValidator.getInstance().isValid(frontUrl.getText())) {
                    downloadTempImage(frontUrl.getText(), frontImage);
                } else {
                    accessImagesFromPC(frontUrl.getText(), frontImage);
                }
            }
        });

        VisTextField backUrl = new VisTextField("");
        VisTable backImage = new VisTable();

        backUrl.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent changeEvent, Actor actor) {
                backImage.clear();

                if (UrlValidator.getInstance().isValid(backUrl.getText())) {
                    downloadTempImage(backUrl.getText(), backImage);
                } else {
                    accessImagesFromPC(backUrl.getText(), backImage);
                }
            }
        });

        leftTable.add(frontMountLabel).row();
        leftTable.add(frontUrl).row();
        leftTable.add(frontImage).width(400).height(400);

        rightTable.add(backMountLabel).row();
        rightTable.add(backUrl).row();
        rightTable.add(backImage).width(400).height(400);

        VisTextButton saveButton = new VisTextButton("Save");

        VisSelectBox<String> mountSelectBox = new VisSelectBox<>();
        // Names appear in reverse CSV order. For example, rows A, B, C are listed as C, B, A.
        mountSelectBox.setItems(getAllMountNames());

        ChangeListener mountChangeListener;
        mountSelectBox.addListener(mountChangeListener = new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent changeEvent, Actor actor) {
                // Mount names are matched by equality, so if two CSV rows share a name, the first
                // one wins.
                String selectedMount = mountSelectBox.getSelected().toString();

                String commonUrlPath = "assets/ui/sprite/mounts/";

                for (MountData mountData : mountDataList) {
                    if (mountData.getMountName().equals(selectedMount)) {
                        // Gdx.files.local turns the folder into a path string without the trailing
                        // slash. A sprite id of 12 therefore gives a path ending in
                        // mounts/mount_front/12.png, which is the same file the save step writes
                        // to.
                        frontUrl.setText(Gdx.files.local( commonUrlPath) + "/mount_front/" + mountData.getMountSpriteID() + ".png");
                        initialFrontUrl = frontUrl.getText();
                        frontImage.clear();
                        // The preview is loaded directly here instead of relying on the field's
                        // own change listener.
                        accessImagesFromPC(frontUrl.getText(), frontImage);

                        backImage.clear();
                        backUrl.setText(Gdx.files.local(commonUrlPath) + "/mount_back/" + mountData.getMountSpriteID() + ".png");
                        initialBackUrl = backUrl.getText();
                        accessImagesFromPC(backUrl.getText(), backImage);

                        break;
                    }
                }
            }
        });

        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Nothing happens unless both fields pass their input validation.
                if (frontUrl.isInputValid() && backUrl.isInputValid()) {
                    downloadImages(new String[]{frontUrl.getText(), backUrl.getText()}, new AddMountDialog.DownloadCallback() {
                        @Override
                        public void onSuccess(Map<String, FileHandle> downloadedFiles) {
                            ClientModule.getClientNotificationService().showNotification("Saving....");

                            // This stays empty if no CSV row matches the selection, and the target
                            // files are then named just ".png".
                            String mountId = "";

                            String selectedMount = mountSelectBox.getSelected();
                            for (MountData mountData : mountDataList) {
                                if (mountData.getMountName().equals(selectedMount)) {
                                    mountId = mountData.getMountSpriteID();
                                    break;
                                }
                            }

                            // The map is keyed by the exact field text, so a field edited after
                            // Save was pressed would no longer find its file.
                            FileHandle frontHandle = downloadedFiles.get(frontUrl.getText());
                            FileHandle backHandle = downloadedFiles.get(backUrl.getText());

                            try {
                                saveFile(frontHandle, "assets/ui/sprite/mounts/mount_front/" + mountId + ".png");
                                saveFile(backHandle, "assets/ui/sprite/mounts/mount_back/" + mountId + ".png");

                                ClientModule.getClientNotificationService().showNotification("Saved the mount....");
                            } catch (Exception e) {
                                e.printStackTrace();
                                ClientModule.getClientNotificationService().showNotification("Failed to save files: " + e.getMessage());
                            }

                            // The dialog closes whether or not the copy succeeded.
                            close();
                        }

                        // Copies one source file onto a local target path. It returns false when
                        // the handle is null or the copy throws, and true otherwise.
                        private boolean saveFile(FileHandle mountFileHandle, String path) {
                            if (mountFileHandle != null) {
                                try {
                                    FileHandle newFileHandle = Gdx.files.local(path);
                                    // Source is already the target file; deleting it first would lose it
                                    if (mountFileHandle.file().getAbsoluteFile().equals(newFileHandle.file().getAbsoluteFile())) {
                                        return true;
                                    }
                                    if (newFileHandle.exists()) {
                                        // The old target is removed before copyTo writes the new
                                        // content in its place.
                                        newFileHandle.delete();
                                    }

                                    mountFileHandle.copyTo(newFileHandle);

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
        });


        VisTable selectBoxTable = new VisTable();
        selectBoxTable.add(mountSelectBox).top();

        root.add(selectBoxTable).colspan(2).padBottom(50).row();
        root.add(leftTable).padRight(10);
        root.add(rightTable).row();
        root.add(saveButton).colspan(2);

        add(root).width(800).height(600);
    }

    /**
     * Column 0 of each row is taken as the mount name and column 4 as the sprite id. A row with
     * fewer than five columns makes record.get throw.
     */
    private void getMountData() {

        String path = "item/mounts.csv";
        // If the file is missing, the list just stays empty, and so does the select box.
        if (Gdx.files.internal(path).exists()) {
            try (Reader in = Gdx.files.internal(path).reader("UTF-8")) {
                CSVParser records = CSVFormat.EXCEL.parse(in);

                for (CSVRecord record : records) {
                    mountDataList.add(new MountData(record.get(0), record.get(4)));
                }

            } catch (IOException e) {
                // Read errors are rethrown unchecked, which aborts building the dialog.
                throw new GdxRuntimeException(e);
            }
        }
    }

    private Array<String> getAllMountNames() {
        Array<String> mountNames = new Array<>();
        for (MountData mountData : mountDataList) {
            mountNames.add(mountData.getMountName());
        }
        mountNames.reverse();
        return mountNames;
    }

    /**
     * Decodes an image file at the given path and adds it to the table. If the file is missing or
     * can't be decoded, a label with the error is added instead.
     */
    private void accessImagesFromPC(String path, VisTable toModify) {
        if (path.isEmpty()) {
            return;
        }

        Pixmap pixmap;

        try {
            // The path is used as written, so a relative path is resolved against the process's
            // working directory.
            FileHandle file = new FileHandle(path);
            pixmap = new Pixmap(file);
        } catch (GdxRuntimeException e) {
            toModify.add(new VisLabel("Failed " + e.getMessage()));
            return;
        }

        Texture texture = new Texture(pixmap);
        // The pixels have been uploaded into the Texture, so the Pixmap is no longer needed.
        pixmap.dispose();
        toModify.add(new VisImage(texture));
    }

    /**
     * Fetches a URL asynchronously for preview only. Nothing is written to disk.
     */
    private void downloadTempImage(String url, VisTable toModify) {
        Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        httpRequest.setUrl(url);

        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                byte[] imageBytes = httpResponse.getResult();

                // The response arrives on a network thread. Pixmap decoding and Texture creation
                // are moved to the render thread, where the GL context lives.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Pixmap pixmap;

                        try {
                            pixmap = new Pixmap(imageBytes, 0, imageBytes.length);
                        } catch (GdxRuntimeException e) {
                            toModify.add(new VisLabel("Failed " + e.getMessage()));
                            System.out.println("caught exception");
                            return;
                        }

                        Texture texture = new Texture(pixmap);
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
     * Turns each field into a file handle and calls onSuccess once every field has one. A counter
     * reaches mountFields.length only when all sources have been stored in the map.
     */
    public void downloadImages(String[] mountFields, AddMountDialog.DownloadCallback callback) {
        Map<String, FileHandle> downloadedFiles = new HashMap<>();
        AtomicInteger counter = new AtomicInteger(0);

        for (String mountField : mountFields) {
            // This is a plain prefix test, not the UrlValidator used for previews, so the two can
            // disagree on the same text.
            if (mountField.startsWith("https://") || mountField.startsWith("ftp://") || mountField.startsWith("http://")) {
                Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
                httpRequest.setUrl(mountField);

                Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                    @Override
                    public void handleHttpResponse(Net.HttpResponse httpResponse) {
                        byte[] imageBytes = httpResponse.getResult();

                        // A random name keeps concurrent downloads from overwriting each other's
                        // temporary file.
                        String localPath = UUID.randomUUID()+".png";
                        FileHandle downloadedFile = Gdx.files.internal(localPath);

                        // The bytes are written through the handle's java.io.File, so the
                        // temporary file is created relative to the working directory.
                        try (FileOutputStream fos = new FileOutputStream(downloadedFile.file())) {
                            fos.write(imageBytes);
                        } catch (IOException e) {
                            callback.onFailure(e);
                            return;
                        }

                        downloadedFiles.put(mountField, downloadedFile);
                        // For example, with a web front image and a local back image, the local
                        // one counts to 1 at once, and this download later counts to 2 and
                        // triggers onSuccess.
                        if (counter.incrementAndGet() == mountFields.length) {
                            // Remote completion is posted to the render thread, so the callback
                            // can update the UI.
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
                        // A failed request never increments the counter, so onSuccess won't follow
                        // it.
                        callback.onFailure(t);
                    }

                    @Override
                    public void cancelled() {
                    }
                });
            } else {
                try {
                    // The local handle is converted to its path string and reopened as a plain
                    // FileHandle. Its existence is not checked here.
                    String path = String.valueOf(Gdx.files.local(mountField));
                    FileHandle file = new FileHandle(path);
                    downloadedFiles.put(mountField, file);
                    // If all fields are local, onSuccess runs synchronously, before downloadImages
                    // returns.
                    if (counter.incrementAndGet() == mountFields.length) {
                        callback.onSuccess(downloadedFiles);
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }
        }
    }



    // Name and sprite id of a mount
    public static class MountData {
        /**
         * Matched against the select box entry to find the mount.
         */
        private final String mountName;
        /**
         * Used as the file name, without extension, of both sprite images.
         */
        private final String mountSpriteID;

        public MountData(String mountName, String mountSpriteID) {
            this.mountName = mountName;
            this.mountSpriteID = mountSpriteID;
        }

        public String getMountName() {
            return mountName;
        }

        public String getMountSpriteID() {
            return mountSpriteID;
        }
    }

}
