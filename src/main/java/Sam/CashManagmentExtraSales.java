/*
 * Builds a cash-management menu as an on-screen keypad, sends it to the GUI, and later closes it
 * again. selectCommand fills a 15-row by 3-column grid of KeybDef cells. Each row has a blank cell
 * on either side of one button, and that button carries a label and a callback command string. The
 * finished layout is passed, with the Sam_2 session, to a JsonMessage tagged OPEN_KEYBOARD. The
 * bVkIsOpened flag is set on opening and cleared by closeVirtualKeyboard, so only one such keypad
 * is opened at a time through this object.
 */
package Sam;

import zenvifen.MsgConstants;

import json.JsonMessage;

import peldeTra.KeybDef;
import peldeTra.KeybPosition;
import peldeTra.VirtualKeyboard;

public class CashManagmentExtraSales implements MsgConstants {

	/**
	 * Session shared with the caller; it supplies the localized text for the closing button and is
	 * passed to every JsonMessage sent here.
	 */
	Sam_2 ws;
	/**
	 * Guard against opening the keypad twice; within this class only closeVirtualKeyboard sets it
	 * back to false.
	 */
	public boolean bVkIsOpened = false;


	public CashManagmentExtraSales(Sam_2 sam) {
		this.ws = sam;
	}

	public void selectCommand() {
		VirtualKeyboard vk = new VirtualKeyboard();
		KeybDef key;
		// Must equal the number of rows filled below (indices 0 to 14). A larger value leaves
		// trailing rows of null cells, and a smaller one makes the later row assignments throw
		// ArrayIndexOutOfBoundsException.
		int numRows = 15;

		// Checked before anything is built or sent, so a repeated call only logs a warning and
		// leaves the open keypad unchanged.
		if (bVkIsOpened) {
			SamMain.logger.warning("Virtual Keyboard is already opened. Command ignored!");
			return;
		}
		// Set before the layout is built, so the flag stays true even if building or sending the
		// keypad fails.
		bVkIsOpened = true;
		vk = new VirtualKeyboard();
		vk.format = "number";
		vk.background_lock = true;
		vk.disabled = false;
		vk.draggable = true;
		vk.layout = "grid";
		vk.showOsd = false;
		vk.position = new KeybPosition();
		vk.position.x = 50;
		vk.position.y = 50;
		// Only the outer array is created here; the loop below gives every row its own three-cell
		// array before any cell is assigned.
		vk.keys = new KeybDef[numRows][];

		// Define rows
		for (int i = 0; i < numRows; i++)
			vk.keys[i] = new KeybDef[3];
		// Every row repeats one pattern: a blank cell in column 0, the button in column 1 with
		// size 3, and a blank cell in column 2. To add an operation, add a row in the same pattern
		// and raise numRows to match.
		key = new KeybDef();
		key.blank = true;
		vk.keys[0][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Prelievo";
		key.value = "";
		key.callback = "CMD_CM_CASH_OUT";
		key.disabled = false;
		key.size = 3;
		vk.keys[0][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[0][2] = key;
		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[1][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Cambio";
		key.value = "";
		key.callback = "CMD_CM_CHANGE_DENOM";
		key.disabled = false;
		key.size = 3;
		vk.keys[1][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[1][2] = key;
		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[2][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Trasferisci Banconote/monete";
		key.value = "";
		key.callback = "CMD_CM_RELEASE_ALL";
		key.disabled = false;
		key.size = 3;
		vk.keys[2][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[2][2] = key;
		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[3][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Trasferisci eccedenza";
		key.value = "";
		key.callback = "CMD_CM_WATERLEVEL_RELEASE";
		key.disabled = false;
		key.size = 3;
		vk.keys[3][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[3][2] = key;
		
		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[4][0] = key;
		key = new KeybDef();
		key.blank = false;
		// Rows 4 to 6 never assign disabled, so these three buttons keep whatever default KeybDef
		// gives that field.
		key.label = "Scarico Manuale";
		key.value = "";
		key.callback = "CMD_CM_MANUAL_COLLECT";
		key.size = 3;
		vk.keys[4][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[4][2] = key;
		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[5][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Scarico Monete";
		key.value = "";
		key.callback = "CMD_CM_MANUAL_COLLECT_COIN";
		key.size = 3;
		vk.keys[5][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[5][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[6][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Scarico Banconote";
		key.value = "";
		key.callback = "CMD_CM_MANUAL_COLLECT_BILL";
		key.size = 3;
		vk.keys[6][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[6][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[7][0] = key;
		key = new KeybDef();
		key.blank = false;
		key.label = "Sblocca cassetto banconote";
		key.value = "";
		key.callback = "CMD_CM_UNLOCK_UNIT";
		key.disabled = false;
		key.size = 3;
		vk.keys[7][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[7][2] = key;
		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[8][0] = key;

		key = new KeybDef();
		key.blank = false;
		key.label = "Sblocca cassetto monete";
		key.value = "";
		key.callback = "CMD_CM_UNLOCK_UNIT_COIN";
		key.disabled = false;
		key.size = 3;
		vk.keys[8][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[8][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[9][0] = key;

		key = new KeybDef();
		key.blank = false;
		key.label = "Cash Management ON/OFF";
		key.value = "";
		key.callback = "CMD_CM_TOGGLE_CASH_MNG";
		key.disabled = false;
		key.size = 3;
		vk.keys[9][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[9][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[10][0] = key;

		key = new KeybDef();
		key.blank = false;
		key.label = "Caricamento Automatico";
		key.value = "";
		key.callback = "CMD_CM_AUTOMATIC_RECHARGE";
		key.disabled = false;
		key.size = 3;
		vk.keys[10][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[10][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[11][0] = key;

		key = new KeybDef();
		key.blank = false;
		key.label = "Caricamento Manuale";
		key.value = "";
		key.callback = "CMD_CM_MANUAL_RECHARGE";
		key.disabled = false;
		key.size = 3;
		vk.keys[11][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[11][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[12][0] = key;

		key = new KeybDef();
		key.blank = false;
		key.label = "Riavvio";
		key.value = "";
		key.callback = "CMD_CM_FCC_REBOOT";
		key.disabled = false;
		key.size = 3;
		vk.keys[12][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[12][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[13][0] = key;

		key = new KeybDef();
		key.blank = false;
		key.label = "Riconta gli Stacker";
		key.value = "";
		key.callback = "CMD_CM_RECOUNT";
		key.disabled = false;
		key.size = 3;
		vk.keys[13][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[13][2] = key;

		key = new KeybDef();
		key = new KeybDef();
		key.blank = true;
		vk.keys[14][0] = key;

		key = new KeybDef();
		key.blank = false;
		// The last button is the only one whose label comes from the message table (entry 50236)
		// instead of a literal. It is red and sends REQUEST_END_KEYPAD rather than a CMD_CM_
		// command.
		key.label = ws.lh.getMsg(50236, 0);
		key.value = "";
		key.callback = "REQUEST_END_KEYPAD";
		key.color = "red";
		key.size = 3;
		vk.keys[14][1] = key;
		key = new KeybDef();
		key.blank = true;
		vk.keys[14][2] = key;

		key = new KeybDef();
		// The finished layout and session go to the GUI through this constructor call; the
		// JsonMessage instance is not kept.
		new JsonMessage("GUI", "OPEN_KEYBOARD", null, null, null, null, 0, vk, ws);
	}


	public void closeVirtualKeyboard() {
		// The close request goes out before the flag is cleared, so selectCommand refuses to
		// reopen until the close has been issued.
		new JsonMessage("GUI", "CLOSE_KEYBOARD", null, null, null, null, 0, null, ws);
		bVkIsOpened = false;
		// reset any pending scale operation
		Scale.resetZeroScaleInProgress();
		// These scale resets run on every close, whether or not a scale operation was started
		// while the keypad was open.
		Scale.resetCalibrationScaleInProgress();
		Scale.resetFlintecWeightTest();
	}
}
