/*
 * Builds and shows a modal bank window from a server BankInitMessage, then reacts to the server's
 * reply to each bank action. showBankingDialog creates the window. The left side shows money and
 * bank balance labels, and the right side holds deposit and withdraw buttons whose amounts are the
 * first three entries of the message's limits list. Pressing any button sends a TCP bank action,
 * disables every button and blocks closing. handleBankActionCompleteMessage then re-enables the
 * buttons, checks each one against the new money and balance, and refreshes both labels. It reads
 * the stored init message, so showBankingDialog must run before any completion message is handled.
 */
package com.jalvera.game.client.ui.dialogs.bank;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.jalvera.common.network.message.NetworkProtocol;
import com.jalvera.game.client.assets.loader.AssetLoader;
import com.jalvera.game.client.injector.ClientModule;
import com.jalvera.game.client.map.MapManager;
import com.jalvera.game.client.network.NetworkService;
import com.jalvera.game.client.network.message.MessageFactory;
import com.jalvera.game.client.ui.dialogs.LocaleService;
import com.jalvera.game.client.ui.dialogs.PBOWindow;
import com.jalvera.game.client.ui.dialogs.UIUtils;

public class BankDialog {
  /**
   * These static fields are resolved once, when the class is first initialised, so ClientModule
   * must already be able to provide these services and the UI atlas at that point.
   */
  private static final NetworkService NETWORK_SERVICE = ClientModule.getInstance(NetworkService.class);
  private static final MessageFactory MESSAGE_FACTORY = ClientModule.getInstance(MessageFactory.class);
  private static final AssetLoader ASSET_LOADER = ClientModule.getInjector().getMainAssetLoader();
  private static final TextureAtlas ATLAS =
          ASSET_LOADER.get("assets/ui/ui.atlas", TextureAtlas.class);
  private final MapManager mapManager;
  private PBOWindow containerWindows;
  /**
   * Kept from showBankingDialog because its limits list gives the button amounts again when a
   * completion message decides which buttons may stay enabled.
   */
  private NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage;
  /**
   * Both labels show an amount with an " F" suffix; they are set from the init message and
   * rewritten on each completion message.
   */
  private VisLabel moneyLabel;
  private VisLabel depositLabel;

  /**
   * These six buttons are named for fixed sums, but their amounts come from entries 0, 1 and 2 of
   * the init message's limits list, whatever those values are.
   */
  private VisImageButton oneThousandDepositButton;

  private VisImageButton twoThousandDepositButton;

  private VisImageButton fiveThousandDepositButton;

  private VisImageButton oneThousandWithdrawButton;

  private VisImageButton twoThousandWithdrawButton;

  private VisImageButton fiveThousandWithdrawButton;

  public BankDialog(MapManager mapManager) {
    this.mapManager = mapManager;
  }

  /**
   * The style uses the atlas regions buttonName, buttonName_hover and buttonName_clicked; the
   * disabled state reuses the plain up region, so a disabled button looks the same as an idle one.
   */
  private VisImageButton getImageButton(String buttonName) {
    final VisImageButton.VisImageButtonStyle buttonStyle = new VisImageButton.VisImageButtonStyle();
    buttonStyle.up = getRegion(buttonName);
    buttonStyle.over = getRegion(buttonName + "_hover");
    buttonStyle.down = getRegion(buttonName + "_clicked");
    buttonStyle.disabled = getRegion(buttonName);
    return new VisImageButton(buttonStyle);
  }

  private TextureRegionDrawable getRegion(String regionName) {
    return new TextureRegionDrawable(ATLAS.findRegion(regionName));
  }

  /**
   * Each call builds a fresh window and replaces the stored message and widget references. Order
   * matters: the window must exist before the tables are added, and pack must run after the
   * content is added so that centerWindow uses the final size.
   */
  public void showBankingDialog(NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage,
                                Stage stage){
    this.bankInitMessage = bankInitMessage;
    buildContainer();
    addUiElementsInContainer(bankInitMessage);
    containerWindows.pack();
    containerWindows.centerWindow();
    stage.addActor(containerWindows.fadeIn());
  }

  private void addUiElementsInContainer(NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage) {
    VisTable leftTable = new VisTable();
    VisTable rightTable = new VisTable();
    buildLeftTable(bankInitMessage,leftTable);
    buildRighTable(bankInitMessage,rightTable);
    // The left column is pinned to the top of its vertically expanded cell, so the labels stay at
    // the top when the button column is taller.
    containerWindows.add(leftTable).expandY().top().padTop(20);
    containerWindows.add(rightTable).padLeft(15).padBottom(20);
  }

  /**
   * Needs at least three entries in the limits list; get(0) to get(2) throw
   * IndexOutOfBoundsException otherwise.
   */
  private void buildRighTable(NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage, VisTable rightTable) {
    VisTable withdrawTable = new VisTable();
    VisTable depositTable  = new VisTable();
    oneThousandDepositButton = getImageButton("bank_button");
    twoThousandDepositButton = getImageButton("bank_button");
    fiveThousandDepositButton = getImageButton("bank_button");
    // Each button shows its amount as a child label and gets a listener; the deposit and withdraw
    // columns use the same three amounts.
    oneThousandDepositButton.add(new VisLabel(String.valueOf(bankInitMessage.getLimitsList().get(0))));
    addDepositListener(oneThousandDepositButton,bankInitMessage.getLimitsList().get(0),bankInitMessage);
    twoThousandDepositButton.add(new VisLabel(String.valueOf(bankInitMessage.getLimitsList().get(1))));
    addDepositListener(twoThousandDepositButton,bankInitMessage.getLimitsList().get(1),bankInitMessage);
    fiveThousandDepositButton.add(new VisLabel(String.valueOf(bankInitMessage.getLimitsList().get(2))));
    addDepositListener(fiveThousandDepositButton,bankInitMessage.getLimitsList().get(2),bankInitMessage);
    depositTable.add(UIUtils.getLabel(LocaleService.COMMON.get("deposit"),
            "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).row();
    depositTable.add(oneThousandDepositButton).padTop(4).row();
    depositTable.add(twoThousandDepositButton).padTop(4).row();
    depositTable.add(fiveThousandDepositButton).padTop(4).row();
    oneThousandWithdrawButton = getImageButton("bank_button");
    twoThousandWithdrawButton = getImageButton("bank_button");
    fiveThousandWithdrawButton = getImageButton("bank_button");
    oneThousandWithdrawButton.add(new VisLabel(String.valueOf(bankInitMessage.getLimitsList().get(0))));
    addWithdrawListener(oneThousandWithdrawButton,bankInitMessage.getLimitsList().get(0),bankInitMessage);
    twoThousandWithdrawButton.add(new VisLabel(String.valueOf(bankInitMessage.getLimitsList().get(1))));
    addWithdrawListener(twoThousandWithdrawButton,bankInitMessage.getLimitsList().get(1),bankInitMessage);
    fiveThousandWithdrawButton.add(new VisLabel(String.valueOf(bankInitMessage.getLimitsList().get(2))));
    addWithdrawListener(fiveThousandWithdrawButton,bankInitMessage.getLimitsList().get(2),bankInitMessage);
    withdrawTable.add(UIUtils.getLabel(LocaleService.COMMON.get("withdraw"),
            "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).row();
    withdrawTable.add(oneThousandWithdrawButton).padTop(4).row();
    withdrawTable.add(twoThousandWithdrawButton).padTop(4).row();
    withdrawTable.add(fiveThousandWithdrawButton).padTop(4).row();
    rightTable.add(depositTable);
    rightTable.add(withdrawTable).padLeft(10);
  }

  private void addWithdrawListener(VisImageButton button,
                                   int amount,
                                   NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage) {
    // On press, the bank action request is sent and every button is locked, so no further amount
    // can be pressed until handleBankActionCompleteMessage runs.
    button.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBankActionMessage(amount, NetworkProtocol.NetworkMessage.BankActionType.WITHDRAW));
        disableAllbuttons();
      }
    });
    // The starting state is checked right after the listener is attached, against the bank balance
    // in the init message. For example, with limits 1000, 2000 and 5000 and a balance of 2500,
    // only the 5000 withdraw button starts disabled.
    tryDisableWithdrawButton(button, amount, bankInitMessage.getBankDeposites());
  }

  /**
   * This method only ever disables a button, never enables one. An amount equal to the balance
   * leaves the button enabled.
   */
  private void tryDisableWithdrawButton(VisImageButton button, int amount, int deposits) {
    if(amount > deposits){
      button.setDisabled(true);
    }
  }

  private void addDepositListener(VisImageButton button, int amount, NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage) {
    button.addListener(new ChangeListener() {
      @Override
      public void changed(ChangeEvent event, Actor actor) {
        NETWORK_SERVICE.sendTcp(MESSAGE_FACTORY.getBankActionMessage(amount, NetworkProtocol.NetworkMessage.BankActionType.DEPOSIT));
        disableAllbuttons();
      }
    });
    // The deposit check compares against the carried money instead. For example, money 1500 with
    // limits 1000, 2000 and 5000 disables the 2000 and 5000 deposit buttons and leaves 1000
    // enabled.
    tryDisableDepositButton(button, amount,bankInitMessage.getMoney());
  }

  private void tryDisableDepositButton(VisImageButton button, int amount, int money) {
    if(money < amount){
      button.setDisabled(true);
    }
  }

  /**
   * Also stops the window from being closed while a request is pending.
   */
  private void disableAllbuttons() {
    oneThousandDepositButton.setDisabled(true);
    twoThousandDepositButton.setDisabled(true);
    fiveThousandDepositButton.setDisabled(true);
    oneThousandWithdrawButton.setDisabled(true);
    twoThousandWithdrawButton.setDisabled(true);
    fiveThousandWithdrawButton.setDisabled(true);
    containerWindows.setCanClose(false);
  }

  /**
   * Every button is reset to enabled first because the tryDisable methods can only disable. The
   * same rules are then applied against the server's new money and deposits, using the limits kept
   * from the init message. This relies on showBankingDialog having set the buttons, labels and
   * stored message; until then those fields are null.
   */
  private void enablePossibleButtons(NetworkProtocol.NetworkMessage.BankActionCompleteMessage bankActionCompleteMessage) {
    oneThousandDepositButton.setDisabled(false);
    twoThousandDepositButton.setDisabled(false);
    fiveThousandDepositButton.setDisabled(false);
    tryDisableDepositButton(oneThousandDepositButton,bankInitMessage.getLimits(0),bankActionCompleteMessage.getMoney());
    tryDisableDepositButton(twoThousandDepositButton,bankInitMessage.getLimits(1),bankActionCompleteMessage.getMoney());
    tryDisableDepositButton(fiveThousandDepositButton,bankInitMessage.getLimits(2),bankActionCompleteMessage.getMoney());
    oneThousandWithdrawButton.setDisabled(false);
    twoThousandWithdrawButton.setDisabled(false);
    fiveThousandWithdrawButton.setDisabled(false);
    tryDisableWithdrawButton(oneThousandWithdrawButton,bankInitMessage.getLimits(0),bankActionCompleteMessage.getBankDeposits());
    tryDisableWithdrawButton(twoThousandWithdrawButton,bankInitMessage.getLimits(1),bankActionCompleteMessage.getBankDeposits());
    tryDisableWithdrawButton(fiveThousandWithdrawButton,bankInitMessage.getLimits(2),bankActionCompleteMessage.getBankDeposits());
    // Both labels are refreshed only from the completion message; the init message's money and
    // deposit values are not updated.
    moneyLabel.setText(bankActionCompleteMessage.getMoney() + " F");
    depositLabel.setText(bankActionCompleteMessage.getBankDeposits() + " F");
    containerWindows.setCanClose(true);
  }

  private void buildLeftTable(NetworkProtocol.NetworkMessage.BankInitMessage bankInitMessage, VisTable leftTable) {
    // Closing is allowed again here, so a newly shown dialog always starts out closable.
    containerWindows.setCanClose(true);
    moneyLabel = new VisLabel(bankInitMessage.getMoney() + " F");
    depositLabel = new VisLabel(bankInitMessage.getBankDeposites() + " F");
    VisTable moneyTable = new VisTable();
    moneyTable.setBackground(getRegion("bank_label"));
    VisTable depositTable = new VisTable();
    depositTable.setBackground(getRegion("bank_label"));
    moneyTable.add(moneyLabel).row();
    depositTable.add(depositLabel);
    leftTable.add(UIUtils.getLabel(LocaleService.COMMON.get("money"),
            "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).row();
    leftTable.add(moneyTable).row();
    // This sets the padding of the whole table, not of a row, even though it sits between the two
    // sections.
    leftTable.padTop(20);
    leftTable.add(UIUtils.getLabel(LocaleService.COMMON.get("bank_balance"),
            "assets/ui/font/Dosis-Bold.ttf", Color.WHITE)).row();
    leftTable.add(depositTable);
  }

  private void buildContainer() {
    getImageButton("close");
    // The window has an empty title with its label hidden; padTop 30 leaves room above the
    // content.
    containerWindows = new PBOWindow("", mapManager);
    containerWindows.getTitleLabel().setVisible(false);
    containerWindows.padTop(30);
    containerWindows.setBackground(getRegion("bank_back"));
    containerWindows.closeOnEscape();
    containerWindows.addCloseButton();
    // Being modal, the window keeps input from reaching actors outside it while it is open.
    containerWindows.setModal(true);
  }

  /**
   * Uses the stored window, so showBankingDialog must have run first.
   */
  public void closeDialog() {
    containerWindows.close();
  }

  /**
   * Entry point for the server's reply to a deposit or withdraw; it unlocks the dialog and shows
   * the new balances.
   */
  public void handleBankActionCompleteMessage(NetworkProtocol.NetworkMessage.BankActionCompleteMessage bankActionCompleteMessage) {
    enablePossibleButtons(bankActionCompleteMessage);
  }
}
