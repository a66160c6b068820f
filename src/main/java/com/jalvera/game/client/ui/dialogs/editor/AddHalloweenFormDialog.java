/*
 * Builds an editor window that creates a seasonal form of an existing Pokemon, or only adds
 * sprites for one, from a base name, a form suffix and two image URLs. Typing a valid URL starts a
 * preview download into that side's table. Save checks every field and, unless in sprites-only
 * mode, checks that the form can be created. It then downloads both images to temporary files
 * through downloadImages. In the callback it creates or looks up the form and copies the files
 * under the form's showdown id.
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
import com.kotcrab.vis.ui.util.InputValidator;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.jalvera.common.data.PBOPokemonDataLoader;
import com.jalvera.common.data.PokemonData;
import com.jalvera.common.data.PokemonDataHalloweenJsonHelpersKt;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.PokemonUIUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.validator.routines.UrlValidator;

public class AddHalloweenFormDialog extends PBOWindow {

    /**
     * Any IOException from building the content is rethrown unchecked, so the dialog is either
     * fully built or not constructed at all.
     */
    public AddHalloweenFormDialog(MapManager mapManager) {
        super(mapManager);
        try {
            addContent();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        addCloseButton();
        centerWindow();
        setWidth(200);
        setHeight(200);
        pack();
    }

    /**
     * Builds the widgets and wires their validators and the save listener; the name, suffix, URL
     * fields, checkbox and previews are added straight to the window as rows, while root holds
     * only the save button.
     */
    private void addContent() throws IOException {
        VisTable root = new VisTable();
        // Every name from the loaded Pokemon data goes into this set, so the name field accepts
        // only an exact, case-sensitive match.
        Set<String> validNames = new HashSet<>();
        PBOPokemonDataLoader pboPokemonDataLoader = new PBOPokemonDataLoader(new Gson());
        for (PokemonData pokemonData : pboPokemonDataLoader.get().values()) {
            validNames.add(pokemonData.getName());
        }
        VisValidatableTextField pokemonNameField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                return validNames.contains(input);
            }
        });
        pokemonNameField.setMessageText("Pokemon Name To Copy From");
        add(pokemonNameField).row();
        VisValidatableTextField formTypeSuffix = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                // Accepts twelve suffixes ignoring case: H, C, E or S, alone or followed by 2 or
                // 3; for example "s3" passes, but "S4" and an empty string fail.
                return input.equalsIgnoreCase("H")
                        || input.equalsIgnoreCase("H2")
                        || input.equalsIgnoreCase("H3")
                        || input.equalsIgnoreCase("C")
                        || input.equalsIgnoreCase("C2")
                        || input.equalsIgnoreCase("C3")
                        || input.equalsIgnoreCase("E")
                        || input.equalsIgnoreCase("E2")
                        || input.equalsIgnoreCase("E3")
                        || input.equalsIgnoreCase("S")
                        || input.equalsIgnoreCase("S2")
                        || input.equalsIgnoreCase("S3");
            }
        });
        // Starts with a suffix that already passes the validator, so only the name and URLs need
        // typing.
        formTypeSuffix.setText("S");
        add(formTypeSuffix).row();
        VisCheckBox justAddSprites = new VisCheckBox("Only add Sprites");
        justAddSprites.setChecked(false);
        add(justAddSprites).row();
        VisTable imageTable = new VisTable();
        VisTable frontTable = new VisTable();
        VisTable backTable = new VisTable();
        VisValidatableTextField frontImageUrlField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                UrlValidator urlValidator = UrlValidator.getInstance();
                // Each time the field validates to a well-formed URL, the old preview is cleared
                // and a new download starts, so editing one valid URL into another replaces the
                // image shown.
                if (urlValidator.isValid(input)) {
                    frontTable.clear();
                    downloadTempImage(input, frontTable);
                    return true;
                }
                return false;
            }
        });
        frontImageUrlField.setMessageText("Front Image URL");
        add(frontImageUrlField).row();
        VisValidatableTextField backImageURLField = new VisValidatableTextField(new InputValidator() {
            @Override
            public boolean validateInput(String input) {
                UrlValidator urlValidator = UrlValidator.getInstance();
                // Mirrors the front field, but previews into the back table.
                if (urlValidator.isValid(input)) {
                    backTable.clear();
                    downloadTempImage(input, backTable);
                    return true;
                }
                return false;
            }
        });
        backImageURLField.setMessageText("Back Image URL");
        add(backImageURLField).row();
        VisTextButton saveButton = new VisTextButton("Save");
        saveButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // All four fields must validate; otherwise the click is ignored with no message.
                if (!backImageURLField.isInputValid()
                        || !frontImageUrlField.isInputValid()
                        || !pokemonNameField.isInputValid()
                        || !formTypeSuffix.isInputValid()) {
                    return;
                }
                // The existence check is skipped in sprites-only mode, where the form is looked up
                // instead of created.
                if (!justAddSprites.isChecked() && !PokemonDataHalloweenJsonHelpersKt.canCreateForm(pokemonNameField.getText(), formTypeSuffix.getText())) {
                    ClientModule.getClientNotificationService().showNotification("A halloween form already exist for this Pokemon " + pokemonNameField.getText());
                    return;
                }
                // Both images are fetched again as files rather than reused from the previews; the
                // callback below runs once both are saved.
                downloadImages(new VisValidatableTextField[]{backImageURLField, frontImageUrlField}, new DownloadCallback() {
                    @Override
                    public void onSuccess(Map<VisValidatableTextField, FileHandle> downloadedFiles) {
                        PokemonData form;
                        if (!justAddSprites.isChecked()) {
                            ClientModule.getClientNotificationService().showNotification("Saving New Pokemon Form....");
                            // createForm is given a path relative to the working directory for the
                            // shared Pokemon data JSON; in sprites-only mode the form is looked up
                            // by name and suffix joined with a hyphen, so "Gengar" and "H" give
                            // "Gengar-H".
                            form = PokemonDataHalloweenJsonHelpersKt.createForm(pokemonNameField.getText(), formTypeSuffix.getText(), "../common/src/main/resources/pokedex/pokemondata.json");
                        } else {
                            form = PokemonUIUtils.getPokemonData(pokemonNameField.getText() + "-" + formTypeSuffix.getText());
                        }
                        // A null form stops here before any sprite is copied, and the dialog stays
                        // open.
                        if(form == null){
                            ClientModule.getClientNotificationService().showNotification("Could not create form...");
                            return;
                        }
                        String showdownId = form.getShowdownId();
                        FileHandle backHandle = downloadedFiles.get(backImageURLField);
                        FileHandle frontHandle = downloadedFiles.get(frontImageUrlField);
                        // Sprites are stored by the form's showdown id, so an id of "abc" yields
                        // assets/front/abc.png and assets/back/abc.png.
                        moveFile(frontHandle, "assets/front/" + showdownId + ".png");
                        moveFile(backHandle, "assets/back/" + showdownId + ".png");
                        close();
                        if (!justAddSprites.isChecked()) {
                            ClientModule.getClientNotificationService().showNotification("Saved new Pokemon form....");
                        } else {
                            ClientModule.getClientNotificationService().showNotification("Saved new Sprite....");
                        }
                    }

                    // Copies the temporary download to a local path; the temporary file itself is
                    // not deleted here.
                    private void moveFile(FileHandle mountFileHandle, String path) {
                        FileHandle newFileHandle = Gdx.files.local(path);
                        mountFileHandle.copyTo(newFileHandle);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Any download or write failure shows the exception message and closes the
                        // dialog, discarding the entered values.
                        ClientModule.getClientNotificationService().showNotification(t.getMessage());
                        close();
                    }
                });
            }
        });
        // Two 200-wide preview columns, front then back, in a row 410 high.
        imageTable.add(frontTable).width(200);
        imageTable.add(backTable).width(200);
        add(imageTable).height(410).row();
        root.add(saveButton);
        add(root).width(200);
    }

    /**
     * Fetches an image with GET and shows it in toModify as a preview, or a label naming the
     * failure or cancellation.
     */
    private void downloadTempImage(String url, final VisTable toModify) {
        Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
        httpRequest.setUrl(url);
        Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                byte[] imageBytes = httpResponse.getResult();
                // Decoding and texture creation are posted to the application thread because
                // libGDX textures need the GL context, which the network callback thread does not
                // have.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Pixmap pixmap;
                        try {
                            // Bytes that are not a decodable image raise GdxRuntimeException,
                            // shown as a label instead of an image.
                            pixmap = new Pixmap(imageBytes, 0, imageBytes.length);
                        } catch (GdxRuntimeException e) {
                            toModify.add(new VisLabel("Failed " + e.getMessage()));
                            return;
                        }
                        Texture texture = new Texture(pixmap);
                        // After upload the texture holds the pixels on the GPU, so the pixmap can
                        // be freed at once.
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
     * Downloads every field's URL concurrently and writes each to a file with a random UUID name.
     * Once all writes finish, onSuccess receives a map from each field to its file on the
     * application thread. Failures call onFailure directly from the network callback.
     */
    public void downloadImages(VisValidatableTextField[] fields, DownloadCallback callback) {
        Map<VisValidatableTextField, FileHandle> downloadedFiles = new HashMap<>();
        // Counts completed writes across the request callbacks; atomic because each response may
        // arrive on a different thread.
        AtomicInteger counter = new AtomicInteger(0);
        for (VisValidatableTextField mountField : fields) {
            String imageUrl = mountField.getText();
            Net.HttpRequest httpRequest = new Net.HttpRequest(Net.HttpMethods.GET);
            httpRequest.setUrl(imageUrl);
            Gdx.net.sendHttpRequest(httpRequest, new Net.HttpResponseListener() {
                @Override
                public void handleHttpResponse(Net.HttpResponse httpResponse) {
                    byte[] imageBytes = httpResponse.getResult();

                    // A random name keeps the concurrent downloads from writing to the same file.
                    String localPath = UUID.randomUUID() + ".png";
                    FileHandle downloadedFile = Gdx.files.internal(localPath);

                    try (FileOutputStream fos = new FileOutputStream(downloadedFile.file())) {
                        fos.write(imageBytes);
                    } catch (IOException e) {
                        // A failed write reports the error and is not counted, so onSuccess will
                        // not follow for this batch.
                        callback.onFailure(e);
                        return;
                    }

                    downloadedFiles.put(mountField, downloadedFile);

                    // Report success once every requested image has been saved
                    if (counter.incrementAndGet() == fields.length) {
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
                    callback.onFailure(t);
                }

                // A cancelled request calls neither callback.
                @Override
                public void cancelled() {
                }
            });
        }
    }

    /**
     * Receives the outcome of downloadImages: the map from each field to its saved file, or the
     * cause of a failed request or write.
     */
    public interface DownloadCallback {
        void onSuccess(Map<VisValidatableTextField, FileHandle> downloadedFiles);

        void onFailure(Throwable t);
    }

}
