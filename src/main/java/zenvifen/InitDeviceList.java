/*
 * Works out which store device a logged-in session will use. The String overload turns the login's
 * device id into devIdFromLogin. The int overload then either looks up that one device or lists
 * the store's devices. The list is filtered by type, or by default excludes the YELLOWBOX device
 * type. A single match is taken directly. Several matches go into a FUNCTION_DIALOG_OPEN popup,
 * and the thread blocks on waitSyncCallBack until ID_SELECTED arrives. The chosen device's data is
 * cached in the fields read by the getters and set on ws.device_id. Both overloads return the
 * device's xact, or -1 on any failure.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import dbconnpool.DBConnectionPool;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jwebsocket.ParmVal;

public class InitDeviceList implements MsgConstants
   {
   /**
    * Default image until a device is chosen.
    */
   private String image=new String("u-one.png");
   private String jhimIp=null,devIdFromLogin=null;
   /**
    * -1 means not yet resolved.
    */
   private int Devicetype=-1,_deviceId=-1,deviceNumber=-1, _deviceStore=-1;
   private boolean isAdmin;
   public String getImage()
      {
      return image;
      }

   public int getDeviceNumber()
      {
      return deviceNumber;
      }

   public int getDevicetype()
      {
      return Devicetype;
      }

   public int getDeviceId()
      {
      return _deviceId;
      }
   
   public int getDeviceStore()
   {
   return _deviceStore;
   }

   public String getJhimIp()
      {
      if(jhimIp == null)
         return "127.0.0.1:2004";
      else
         {
         BaseElvis.logger.info("^^^^^^^^^^^^^^^^^ JHIM Address is: "+jhimIp);
         return jhimIp;
         }
      }

   public InitDeviceList()
      {
      
      }

   
   
   /**
    * A non-numeric id or "-1" clears devIdFromLogin so the store list is used, while any other
    * number, 0 included, means a direct lookup. A devTypeFromGui other than -1 presets Devicetype,
    * which the single-match path keeps. The -1 passed on leaves the YELLOWBOX exclusion in force.
    */
   public int execute(BaseElvis ws,String deviceId,int devTypeFromGui,DBConnectionPool pgPool) throws RemoteException
      {
      int di=-1;
      try
         {
         di = Integer.parseInt(deviceId);
         devIdFromLogin=deviceId;
         }
      catch(NumberFormatException e)
         {
         devIdFromLogin = null;
         }
      
      if(di == -1)
         devIdFromLogin = null;

		
      if(devTypeFromGui != -1)
         Devicetype = devTypeFromGui;
      return execute(ws,-1,pgPool);
      }

   public int execute(BaseElvis ws,int deviceType,DBConnectionPool pgPool) throws RemoteException
      {
      Object deviceArrayList[] = null;
      String query,filterDev="AND 'YELLOWBOX' <> (SELECT sz_device_name FROM system.store_device_types WHERE system.devices.n0_store_dev_type=system.store_device_types.n0_store_dev_type)", q_result, szErr;
      int xact = -1, id;
      UserList uList;
      if(ws == null)
         return -1;
      // The session needs positive company, logo and store ids.
      if(ws.Company_id <=0 || ws.Logo_id <= 0 || ws.Store_id <=0)
         {
         ws.jsonFactory.sendJson("GUI","ERROR",ws.jsonFactory.BuildParms(new ParmVal("Val","XACT NOT FOUND!!")),null,null,0,ws);
         return -1;
         }

      // Admins see who occupies each device in the popup and may choose a device that is already
      // in use.
      isAdmin = (ws.operatorLogIn.theUser.groupdescr.equals("Profilo Logo") || ws.operatorLogIn.theUser.groupdescr.equals("DEPOSIT SUPPORT") );

      // An explicit type replaces the YELLOWBOX exclusion with an equality on the type.
      if(deviceType != -1)
         filterDev = "AND system.devices.n0_store_dev_type=" + deviceType + " ";
      if(devIdFromLogin == null)
         {
         query = DeviceId.query2;
         query = query.replaceAll("SSSS",""+ws.Store_id);
         query = query.replaceAll(":<filterDev>",filterDev);
    		}
      else
         {
         query = DeviceId.queryById;
         query = query.replaceFirst(":<deviceId>",devIdFromLogin);
         }
         
      MainElvis.logger.info("EXECUTING: " + query);
         
      q_result = SendYB.execute(1003,query,ws,ws.dbManager,pgPool);
      if(BaseElvis.isQueryResultOk(q_result))
         {
         String storeDescr = null;
         DeviceId[] deviceidArray;
         deviceidArray = BaseElvis.gson.fromJson(q_result, DeviceId[].class);
            
         // The store description and id come from the first row only.
         storeDescr = getStoreDescr(deviceidArray[0].storeid, ws, pgPool);
            
         if(deviceidArray.length == 1)
            {
            id=0;
            // With one match, the call fails when the cached address equals that device's IP.
            if(jhimIp != null && deviceidArray[id].szJhimIp. equalsIgnoreCase(jhimIp))
               return -1;
            if(Devicetype == -1)
               Devicetype = deviceidArray[id].devicetype;
            _deviceId = deviceidArray[id].deviceid;
            xact = deviceidArray[id].xact;
            image = deviceidArray[id].image.trim();
            ws.device_id = deviceidArray[id];
            jhimIp = deviceidArray[id].szJhimIp + ":" + deviceidArray[id].n0JhimPort;
            deviceNumber = deviceidArray[id].devicenumber;
            _deviceStore = deviceidArray[id].storeid;
            
            new SetNoSaleFunctions(ws.lh.getOperatorLangCode(),ws,pgPool);
            return xact;
            }
            
         else
            {
            // Popup entries are numbered by array position, so the value returned for ID_SELECTED
            // indexes deviceidArray and -1 means abort.
            deviceArrayList = LoadPopUpList(deviceidArray, ws);
            JsonArrayNodeBuilder devArray = ws.jsonFactory.BuildParmsArray(deviceArrayList,MainElvis.logger);
            JsonObjectNodeBuilder parm = null;
            
            // A storeimage of the text "null" counts as absent. Without an image, the same list is
            // sent as both Items and Tenders.
            if(deviceidArray[0].storeimage != null && !deviceidArray[0].storeimage.equalsIgnoreCase("null"))   
               {
               parm = ws.jsonFactory.BuildParms(new ParmVal("Title",storeDescr + ", " + deviceidArray[0].storeid),
                                 new ParmVal("Info1",ws.lh.getMsg(128,0)),
                                 new ParmVal("Info2"," "),
                                 new ParmVal("Image",deviceidArray[0].storeimage),
                                 new ParmVal("Button",ws.lh.getMsg(28,0)),
                                 new ParmVal("Callback","CALL_ABORT_FUNCTION"),
                                 new ParmVal("Tenders", devArray));
               }
            else
                  {
                  parm = ws.jsonFactory.BuildParms(new ParmVal("Title",storeDescr + ", " + deviceidArray[0].storeid),
                                    new ParmVal("Info1",ws.lh.getMsg(128,0)),
                                    new ParmVal("Info2"," "),
                                    new ParmVal("Button",ws.lh.getMsg(28,0)),
                                    new ParmVal("Callback","CALL_ABORT_FUNCTION"),
                                    new ParmVal("Items", devArray),
                                    new ParmVal("Tenders", devArray));
                  }
            String s = ws.jsonFactory.Build("SAM","GUI","FUNCTION_DIALOG_OPEN"," "," ",0,parm);
            try
               {
               ws.sendMessageJs(s);
               }
            catch(IOException e)
               {
               MainElvis.logger.logException(e);
               }   
                     
            // Blocks until the client answers; a non-numeric answer throws NumberFormatException.
            id = Integer.parseInt(ws.waitSyncCallBack.execute("ID_SELECTED",true));
            ws.jsonFactory.sendJson("GUI","FUNCTION_DIALOG_CLOSE",null,null,null,0,ws);
            if(id == -1)
               return -1;
            // A non-admin cannot take a device that FindDeviceUser reports as used by another
            // session; error CMSERVER/9 is raised.
            if(!isAdmin) 
               {
               uList = new UserList();
               BaseElvis b = uList.FindDeviceUser(deviceidArray[id].deviceid);
               if(b != null)
                  {
                  ws.errorManager.exec("CMSERVER","9",ws);
                  return -1;
                  }
               }
            // Unlike the single-match path, Devicetype is always overwritten here.
            Devicetype = deviceidArray[id].devicetype;
            _deviceId = deviceidArray[id].deviceid;
            xact = deviceidArray[id].xact;
            image = deviceidArray[id].image.trim();
            ws.device_id = deviceidArray[id];
            jhimIp = deviceidArray[id].szJhimIp + ":" + deviceidArray[id].n0JhimPort;
            deviceNumber = deviceidArray[id].devicenumber;
            _deviceStore = deviceidArray[id].storeid;

            // SetNoSaleFunctions is skipped when the session's device type is 28.
            if(ws.getDeviceType() != 28) 
            	{
		        new SetNoSaleFunctions(ws.lh.getOperatorLangCode(),ws,pgPool);
				}
        	
            return xact;
            }
         }
      else
         {
         // The failure message names the requested id for a direct lookup.
         if(devIdFromLogin != null)
            szErr = ws.lh.getMsg(51757,0)+ " " + devIdFromLogin + " " + ws.lh.getMsg(51758,0);
         else
            szErr = ws.lh.getMsg(51759,0);
                        
         ws.dialogMsg("LOGIN FALLITO",szErr,"stop.png");
         try
            {
            // The thread waits 5 seconds after the dialog before returning -1; an interrupt only
            // cuts the wait short.
            Thread.sleep(5000);
            }
         catch(InterruptedException ie)
            {
            }
         return -1;
         }
      }

   /**
    * Splits the result on '=' and returns the second token, e.g. "sz_description=Main" gives
    * "Main". Any text after a further '=' is dropped, and null comes back on failure.
    */
   private String getStoreDescr(int storeid, BaseElvis ws, DBConnectionPool pgPool) 
   {
      int xx =0;
      String tmp;
      String query = new String("select sz_description from system.store where n0_store_id=" + storeid);
   
      MainElvis.logger.info(" EXECUTING : " + query);
      
      String result = SendYB.execute(1001, query,ws,ws.dbManager,pgPool);
      if(BaseElvis.isQueryResultOk(result))
      {
	      StringTokenizer st_json = new StringTokenizer(result,"=");
	      while( st_json.hasMoreTokens() ) 
	      {
	        tmp = st_json.nextToken();
	        if(xx == 1)
	        {
	              return tmp;
	        }
	        xx++;
	      }
      }
      else
      {    	  
    	 return null;
      }
      
      return null;
   }
   
   
   /**
    * Stops at the first null entry. For admins, the name of the occupying operator is appended in
    * red HTML.
    */
   private Object[] LoadPopUpList(DeviceId[] deviceId,BaseElvis ws)
      {
      ArrayList<PopUpList> devices = new ArrayList<PopUpList>();
      BaseElvis b;
      UserList uList=null;
      String devStr;

      if(isAdmin) 
         uList = new UserList();

      for(int i=0;i< deviceId.length;i++)
         {
         if(deviceId[i] == null)
            break;

         devStr = deviceId[i].descr;
         if(isAdmin) 
            {
               b = uList.FindDeviceUser(deviceId[i].deviceid);
               if(b != null)
                  {
                  devStr = devStr.concat(" - <FONT COLOR=\"FF0000\">" + b.operatorName + "</FONT>");
                  }
            }
            devices.add(new PopUpList(i,devStr,deviceId[i].image));
            }
      return devices.toArray();
      }
   }
