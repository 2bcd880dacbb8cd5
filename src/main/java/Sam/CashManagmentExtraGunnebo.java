/*
 * Shows a cash management menu as a virtual keyboard on the GUI and tracks whether it is open.
 * selectCommand builds a 9-row grid in which each row holds a blank key, one action key of size 3
 * carrying a CMD_CM_ callback, and another blank key. The last row holds a red cancel key instead.
 * The grid is then sent with an OPEN_KEYBOARD message. bVkIsOpened blocks a second menu until
 * closeVirtualKeyboard sends CLOSE_KEYBOARD, clears the flag and resets three Scale states.
 */
package Sam;

import zenvifen.MsgConstants;

import json.JsonMessage;

import peldeTra.KeybDef;
import peldeTra.KeybPosition;
import peldeTra.VirtualKeyboard;

public class CashManagmentExtraGunnebo implements MsgConstants{
    
    /**
     * Till context that supplies the localized labels and is passed along with every GUI message.
     */
    Sam_2 ws;
    
    /**
     * True from the start of selectCommand until closeVirtualKeyboard runs. While it is set,
     * selectCommand does nothing.
     */
    public boolean bVkIsOpened = false;
    
    public CashManagmentExtraGunnebo(Sam_2 sam){
        ws = sam;        
    }
    
    /**
     * selectCommand: Scegli che comando eseguire mostrando una virtual keyboard
     */
    public void selectCommand(){
        VirtualKeyboard vk = new VirtualKeyboard();
        KeybDef key;
        int numRows = 9;
        // The flag is set before anything is built or sent, and only closeVirtualKeyboard clears
        // it. If the menu is never closed through that method, every later call is ignored.
        if(bVkIsOpened==true){
            SamMain.logger.warning("Virtual Keyboard is already opened. Command ignored!");
            return;
        } else {
            bVkIsOpened = true;//setto subito in modo che non mi possano aprire altre
            
        }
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
        // Each of the numRows rows gets exactly three slots, and every slot below is filled:
        // column 1 with the action key and columns 0 and 2 with blank keys.
        vk.keys = new KeybDef[numRows][];
        for(int i=0; i<numRows; i++){
            vk.keys[i] = new KeybDef[3];
        }
        //------------------------------------------------------------------------
        //blank child 0
        key = new KeybDef();
        key.blank = true;
        vk.keys[0][0] = key;
        //--------------------------------- 
        //child 1  "Prelievo"
        key = new KeybDef();
        key.blank = false;
        key.label = "Prelievo";
        key.value = "";
        // Each action row differs only in its label and its CMD_CM_ callback name, and its value
        // is left empty.
        key.callback = "CMD_CM_CASH_OUT";
        key.disabled = false;
        key.size = 3;
        vk.keys[0][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[0][2] = key;
        //-----------------------------------------
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[1][0] = key;
        //--------------------------------- 
        //change finance units - cambia denominazioni
        //child 1 
        key = new KeybDef();
        key.blank = false;
        key.label = "Cambio";
        key.value = "";
        key.callback = "CMD_CM_CHANGE_DENOM";
        key.disabled = false;
        key.size = 3;
        vk.keys[1][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[1][2] = key;
        //-----------------------------------------
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[2][0] = key;
        //--------------------------------- 
        //child 1 scarico banconote nel cassetto
        key = new KeybDef();
        key.blank = false;
        key.label = "Scarico Banconote nel Cassetto";
        key.value = "";
        key.callback = "CMD_CM_MANUAL_COLLECT_BILL";
        key.size = 3;
        vk.keys[2][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[2][2] = key;
        //-----------------------------------------
         //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[3][0] = key;
        //--------------------------------- 
        //child 1 sblocca cassetto banconote
        key = new KeybDef();
        key.blank = false;
        key.label = "Sblocca cassetto banconote";
        key.value = "";
        key.callback = "CMD_CM_UNLOCK_UNIT";
        key.disabled = false;
        key.size = 3;
        vk.keys[3][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[3][2] = key;
        //-----------------------------------------
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[4][0] = key;
        //--------------------------------- 
        //sblocca testina riconoscitore
        //child 1
        key = new KeybDef();
        key.blank = false;
        key.label = "Sblocca testa banconote";
        key.value = "";
        key.callback = "CMD_CM_UNLOCK_BILL_HEADER";
        key.disabled = false;
        key.size = 3;
        vk.keys[4][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[4][2] = key;
        //-----------------------------------------
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[5][0] = key;
        //--------------------------------- 
        //carica banconote da cassetto
        //child 1
        key = new KeybDef();
        key.blank = false;
        key.label = "Carica Banconote Da Cassetto";
        key.value = "";
        key.callback = "CMD_CM_AUTOMATIC_RECHARGE";
        key.disabled = false;
        key.size = 3;
        vk.keys[5][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[5][2] = key;
        //-----------------------------------------
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[6][0] = key;
        //--------------------------------- 
        //caricamento manuale
        //child 1
        key = new KeybDef();
        key.blank = false;
        key.label = "Caricamento Manuale";
        key.value = "";
        key.callback = "CMD_CM_MANUAL_RECHARGE";
        key.disabled = false;
        key.size = 3;
        vk.keys[6][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[6][2] = key;
        //-----------------------------------------
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        vk.keys[7][0] = key;
        //--------------------------------- 
        //cash management on/off
        //child 1
        key = new KeybDef();
        key.blank = false;
        key.label = "Cash Management ON/OFF";
        key.value = "";
        key.callback = "CMD_CM_TOGGLE_CASH_MNG";
        key.disabled = false;
        key.size = 3;
        vk.keys[7][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[7][2] = key;
        //-----------------------------------------
        //row Annulla
        //blank child 0
        key = new KeybDef();
        key = new KeybDef();
        key.blank = true;
        // The cancel row is addressed as numRows-1 so it stays last if numRows changes. Its label
        // comes from message 50236 and its callback is REQUEST_END_KEYPAD.
        vk.keys[numRows-1][0] = key;
        //--------------------------------- 
        //tasto annulla
        key = new KeybDef();
        key.blank = false;
        key.label = ws.lh.getMsg(50236, 0);
        key.value = "";
        key.callback = "REQUEST_END_KEYPAD";
        key.color = "red";
        key.size = 3;
        vk.keys[numRows-1][1] = key;
        //blank child 2
        key = new KeybDef();
        key.blank = true;
        vk.keys[numRows-1][2] = key;
        
        key = new KeybDef();
        // Sends the whole keyboard definition in a single OPEN_KEYBOARD message to the GUI target.
        new JsonMessage("GUI", "OPEN_KEYBOARD", null, null, null, null, 0, vk, ws);
        
    }
    
    /**
     * closeVirtualKeyboard: Chiude e resetta una virtual keyboard
     */
    public void closeVirtualKeyboard(){
        // Closing also resets the zero, calibration and weight test states of Scale, so these end
        // together with the menu.
        new JsonMessage("GUI", "CLOSE_KEYBOARD", null, null, null, null, 0, null, ws);
        bVkIsOpened = false;
        Scale.resetZeroScaleInProgress();
        Scale.resetCalibrationScaleInProgress();
        Scale.resetFlintecWeightTest();
    }
    
}
