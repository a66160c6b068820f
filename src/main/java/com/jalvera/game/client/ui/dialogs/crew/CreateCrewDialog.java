/*
 * Builds the popup in which a player names and creates a crew, using the requirement figures the
 * server sends in a CreateCrewInfoMessage. A VisUI FormValidator binds the name field and two
 * hidden fields to the create button and shows the first failing message in the error label. The
 * hidden fields are never added to the layout and exist only so that the money and badge checks
 * join the same validation. These checks compare values fixed in the message, so they do not
 * change while the dialog is open. Pressing create sends the trimmed name over TCP and fades the
 * window out. The owner shows the window by adding getContainerWindows() to a stage.
 */
package com.jalvera.game.client.ui.dialogs.crew;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.util.form.FormInputValidator;
import com.kotcrab.vis.ui.util.form.FormValidator;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisValidatableTextField;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;
import com.jalvera.game.client.util.DialogUtilsKt;

import java.util.regex.Pattern;

public class CreateCrewDialog {

    /**
     * Whole-input match (matches() below): a letter followed by at least two letters or digits, so
     * the minimum length is 3. "Ab1" passes, while "ab", "1abc" and "my crew" fail.
     */
    private static final String USERNAME_PATTERN = "\\b[a-zA-Z][a-zA-Z0-9]{2,}\\b";
    private static final Pattern PATTERN = Pattern.compile(USERNAME_PATTERN);
    /**
     * Resolved once from the injector when the class loads, and shared by every dialog instance.
     */
    private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
    private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);

    private final PBOWindow containerWindows;
    private final LocaleService localeService = LocaleService.of("crew_manager");

    CreateCrewDialog(MapManager mapManager, NetworkProtocol.NetworkMessage.CreateCrewInfoMessage createCrewInfoMessage) {
        // The window must exist before createContent runs, because createContent centres it and
        // adds its close button.
        containerWindows = new PBOWindow(mapManager);
        containerWindows.setBackground(UIUtils.getNinePatch("tooltip_green"));

        // The content table is built first because addTitleInCenter takes it as an argument.
        VisTable visTable = createContent(createCrewInfoMessage);

        containerWindows.add(visTable);

        String createCrewTitle = localeService.get("create_crew_title");
        containerWindows.addTitleInCenter(UIUtils.getLabel(createCrewTitle, "assets/ui/font/Dosis-Bold.ttf", Color.GOLD),
                visTable);
        containerWindows.pad(12);
        DialogUtilsKt.applyStyleToNinePatchPopupWindow(containerWindows);
        // Packed last so that the size includes the padding and the style applied just above.
        containerWindows.pack();
    }

    private VisTable createContent(NetworkProtocol.NetworkMessage.CreateCrewInfoMessage msg) {
        final VisTable root = new VisTable();
        // The tint only reflects the server's canPlayerCreate flag; whether the button is enabled
        // depends on the validators.
        final VisImageButton createButton = UIUtils.getTintedButton(msg.getCanPlayerCreate() ? Color.GREEN : Color.RED,
                false);
        createButton.add(new VisLabel(localeService.get("create")));

        // Starts empty; the form validator writes the first failing validator's message here.
        final VisLabel errorLabel = UIUtils.getLabel("", "assets/ui/font/Dosis-Bold.ttf", Color.RED);

        final FormValidator formValidator = new FormValidator(createButton, errorLabel);

        VisValidatableTextField crewNameField = new VisValidatableTextField();
        crewNameField.addValidator(createNameValidator());
        crewNameField.setMessageText(localeService.get("crew_name"));
        formValidator.add(crewNameField);

        VisLabel information = UIUtils.getLabel(
                localeService.get("crew_create_requirements", msg.getMinBadges(), msg.getCost()),
                "assets/ui/font/Dosis-Bold.ttf", Color.WHITE);
        information.setWrap(true);
        information.setAlignment(Align.center);

        root.add().height(12).row();

        root.add(information).center().width(200).row();

        root.add().height(12).row();

        root.add(crewNameField).row();

        VisValidatableTextField hiddenCostField = new VisValidatableTextField();
        formValidator.add(hiddenCostField);
        String crewNotEnoughMoneyMessage = localeService.get("crew_crew_not_enough_money", msg.getCost());
        // Ignores the typed input and compares the message's player money with the cost, so the
        // result is fixed for this dialog. For example, money 500 and cost 1000 always fails.
        hiddenCostField.addValidator(new FormInputValidator(crewNotEnoughMoneyMessage) {
            @Override
            protected boolean validate(String input) {
                return msg.getPlayerMoney() >= msg.getCost();
            }
        });
        formValidator.add(hiddenCostField);

        VisValidatableTextField hiddenBadgeField = new VisValidatableTextField();
        formValidator.add(hiddenBadgeField);
        String crewNotEnoughBadgesMessage = localeService.get("crew_create_not_enough_badges", msg.getMinBadges());
        // Same idea as the cost check, but for the badge total against the minimum badges.
        hiddenBadgeField.addValidator(new FormInputValidator(crewNotEnoughBadgesMessage) {
            @Override
            protected boolean validate(String input) {
                return msg.getCurrentPlayerBadgesSum() >= msg.getMinBadges();
            }
        });
        formValidator.add(hiddenBadgeField);

        containerWindows.centerWindow();
        containerWindows.addCloseButton();
        createButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Trimming has no effect on any name that passed the validator, since the pattern
                // allows no spaces.
                final String crewName = crewNameField.getText().trim();
                NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getCreateCrewMessage(crewName));
                // Fades the window out immediately after sending, without waiting for the server's
                // reply.
                containerWindows.fadeOut();
            }
        });

        root.add().height(12).row();

        errorLabel.setAlignment(Align.center);
        errorLabel.setWrap(true);

        // A fixed 200×50 box keeps the layout from jumping when wrapped error text appears or
        // disappears.
        root.add(errorLabel).width(200).height(50).center().row();

        root.add().height(12).row();

        root.add(createButton).row();
        return root;
    }

    private FormInputValidator createNameValidator() {
        return new FormInputValidator(localeService.get("crew_name_invalid")) {
            @Override
            protected boolean validate(String input) {
                // Runs on each edit of the name field, and its result feeds the form validator's
                // enable/disable decision.
                return PATTERN.matcher(input).matches();
            }
        };
    }

    public VisWindow getContainerWindows() {
        return containerWindows;
    }
}
