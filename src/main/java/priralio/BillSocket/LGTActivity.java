/*
 * Bridges native game code to two bound Android services: a bill-socket service for purchases and
 * an ArmInterface service for a DRM check. A purchase flows LGTPurchase, runService on the
 * handler, then serviceConn, whose worker thread runs Connect, Write, Read and Close in order and
 * unbinds afterwards. Every status string passes through showLog, which forwards it to
 * CBPurchaseRetMsg and turns keyword strings into a numeric CBPurchaseResult. The DRM check flows
 * LGTDRMCheck, LGT_runService, then ArmInterfaceConnection, and reports through CBDRMResult; it
 * also overwrites mAid, the ID that later purchase connections send.
 */
package priralio.BillSocket;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.lgt.arm.ArmInterface;
import com.priralio.common.bill.IBillSocket;

import java.io.UnsupportedEncodingException;

//*IDEAWORKS3D LGTActivity START
public class LGTActivity extends LoaderActivity {
	
	/**
	 * Holds the instance from the latest onCreate.
	 */
	static private LGTActivity m_LGTActivity = null;
	
	/**
	 * Null until onServiceConnected assigns it; Connect, Write, Read and Close dereference it, so
	 * they can only run after that callback.
	 */
	private IBillSocket billSockAPI;                       // API for bill socket
	/**
	 * The interface's fully qualified name serves as the intent action for binding the bill
	 * service.
	 */
	private final String BILL_API_ACTION = IBillSocket.class.getName(); // Action of Bill APK


    private String        mPid;
    /**
     * First argument to billSockAPI.connect; LGTDRMCheck replaces it with its pid.
     */
    private String        mAid = "00FFFFFF";
    /**
     * Defaults until LGTInitLib overwrites mAddr and mPort.
     */
    private String        mAddr = "203.0.113.111";
    private int           mPort = 10000;
    /**
     * mCarrier and mGame_idx go into the purchase request header built by Write; mCarrier is
     * written there twice.
     */
    private int           mCarrier;
    private int           mGame_idx;
    private int           price;
    
    private final String NETWORK_MODE = "3G";

    /**
     * Constructed with the activity, so posted runnables run on the activity's main thread, where
     * the bindService calls are made.
     */
    private Handler          mHandler = new Handler();
	//*DRM
	private String resMsg; 
	/**
	 * bInterface marks a DRM bind attempt and bConnect a live DRM connection; LGT_releaseService
	 * clears both.
	 */
	private boolean bInterface = false;
	private boolean bConnect = false;					
	private ArmInterface armInterface;
	private ArmInterfaceConnection LGT_armCon;
	private String mArmId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      m_LGTActivity = this;
    }    
    
	/**
	 * Only stores settings that Connect and Write read later on the worker thread; a purchase made
	 * before this call uses the field defaults, with carrier and game index 0.
	 */
	protected void LGTInitLib (String bpip, int bpport, int carrier, int game_idx)
	{
		System.out.println("LGTInitLib ip:" + bpip + " port:" + bpport
				+ " Carrier:" + carrier + " game_idx:" + game_idx);

		mAddr 		= bpip;  // billing server IP
		mPort 		= bpport;  // Port
		mCarrier 	= carrier; // cp type   
		mGame_idx   = game_idx; // game index
	}

	/**
	 * Stores the product ID for Write and defers the bind to the handler, so this returns before
	 * any outcome; results arrive later through the native callbacks.
	 */
	protected void LGTPurchase(String aid, int _price) {
		mPid = new String(aid); // product ID
		price = _price;
		System.out.println("========================== LGTPurchase ========================"
						+ mPid);
		mHandler.post(new Runnable() {
			
			public void run() {
				runService();
			}
		});

	}

    /**
     * Returns only whether the bind request was accepted; the purchase itself continues in
     * serviceConn. A refused bind or an exception sends ERROR through showLog, which becomes
     * result 0.
     */
    protected boolean runService() 
    { 

    	 try
        {
            Intent serviceintent = new Intent(BILL_API_ACTION);
            
            if(this.bindService(serviceintent, serviceConn, Context.BIND_AUTO_CREATE))
            {
                showLog(BILL_API_ACTION + " 서비스로의 연결 요청에 성공했습니다.");
                return true;
            }
            else
            {
            	showLog(BILL_API_ACTION + " 서비스로의 연결 요청에 실패했습니다.");
            	showLog(BILL_API_ACTION + " 서비스로의 연결 요청에 실패했습니다.");
            	showLog("ERROR");
            	return false;
            }
        }
        catch(Exception e)
        {
        	showLog(BILL_API_ACTION + " 서비스로의 연결 요청에 실패했습니다.");        	
        	showLog(BILL_API_ACTION + " 서비스로의 연결 요청에 실패했습니다.\n" + e.getStackTrace().toString());
        	showLog("ERROR");
            return false;
        }
    }

    /**
     * Bound once per purchase with BIND_AUTO_CREATE; the worker thread unbinds it on every path.
     */
    private ServiceConnection serviceConn = new ServiceConnection(){
        public void onServiceConnected(ComponentName className, IBinder service) {
            showLog(className.getClassName().toString() +" 서비스에 연결되었습니다.");
            billSockAPI = IBillSocket.Stub.asInterface(service);

            // The remote socket calls block, so they run on a new thread instead of the
            // main-thread callback. Each failed step stops the chain, Close runs only after a
            // successful Connect, and every path unbinds.
            new Thread(){ 
                public void run() 
                {
                    if (!Connect()) {
                    	unbindService(serviceConn);
                    }
                    else if (!Write()) {
                    	Close();
                    	unbindService(serviceConn);
                    }
                    else if (Read() != 1) {
                    	Close();
                    	unbindService(serviceConn);
                    }
                    else {
                    	Close();
                    	unbindService(serviceConn);
                    	super.run();
                    }
                }
            }.start();
           
        }
 
        public void onServiceDisconnected(ComponentName className) {
        	showLog(className.getClassName().toString() +  " 서비스로의 연결이 종료되었습니다.");
        }
    };  // serviceConn

    /**
     * Every message goes to CBPurchaseRetMsg first; only exact matches of the keywords below also
     * raise CBPurchaseResult. For example Read's "ERR_HALL1" gives -10, the same value Read found
     * in buf[12], while progress messages match nothing and give no numeric result.
     */
    private void showLog(String log)
    {
    	CBPurchaseRetMsg(log);
    	String[] error_msg = new String[] {"ERR_MONTH", "ERR_LGMAN", "ERR_UPGRADE",
    			"ERR_HALL1", "ERR_HALL2", "ERR_ETC"};
    	if(log.compareTo("PASS") == 0)
        {
    		System.out.println("PASS");
    		showResult(1);
        }
    	else if(log.compareTo("FAIL") == 0)
    	{
    		System.out.println("FAIL");
            showResult(0);
    	}    	
    	else if(log.compareTo("ERROR") == 0)
    	{
    		System.out.println("ERROR");
            showResult(0);
    	}
        else if(log.compareTo(error_msg[0]) == 0)
    	{
    		System.out.println(error_msg[0]);
            showResult(-2);
    	}
        else if(log.compareTo(error_msg[1]) == 0)
    	{
    		System.out.println(error_msg[1]);
            showResult(-4);
    	}
        else if(log.compareTo(error_msg[2]) == 0)
    	{
    		System.out.println(error_msg[2]);
            showResult(-5);
    	}
        else if(log.compareTo(error_msg[3]) == 0)
    	{
    		System.out.println(error_msg[3]);
            showResult(-10);
    	}
        else if(log.compareTo(error_msg[4]) == 0)
    	{
    		System.out.println(error_msg[4]);
            showResult(-11);
    	}
        else if(log.compareTo(error_msg[5]) == 0)
    	{
    		System.out.println(error_msg[5]);
            showResult(-12);
    	}
    }

    private void showResult(int pass)
    {
    	System.out.println("========================== Result Code :" + pass);
    	
    	CBPurchaseResult(pass);

    }

    /**
     * Connects through the service with mAid, mAddr and mPort. A false return or a RemoteException
     * falls through to the FAIL message, so the native side receives result 0.
     */
    boolean Connect()
    {
        try
        {
            showLog("소켓 연결을 시도하고 있습니다.");
    		System.out.println("mAid:" + mAid + " mAddr:" + mAddr + " mPort:" + mPort);
            boolean result = billSockAPI.connect(mAid, mAddr, mPort);
            if(result)
            {
                showLog("소켓을 연결했습니다.");
                return true;
            }
        }
        catch (RemoteException e) {
        	showLog("소켓 연결에 실패했습니다.\n" + e.getStackTrace().toString());
        }
    	showLog("소켓 연결에 실패했습니다.");
        showLog("FAIL");
        
        return false;
    }

    /**
     * Builds a little-endian frame: bytes 0-3 hold the total length, 4-7 the request code 7000,
     * 8-15 mCarrier twice and 16-19 mGame_idx, followed by the NUL-terminated product ID at 20 and
     * 12 phone bytes. Product "AB" gives bid_len 3, phone bytes at 23-34, and a 47-byte frame
     * whose bytes 35-46 stay zero.
     */
    boolean Write()
    {
        // The frame length is bid_len+44, so this buffer allows bid_len up to 56; one more makes
        // the final arraycopy throw ArrayIndexOutOfBoundsException, which the RemoteException
        // handler does not catch.
        byte[] buf   = new byte[100];
        int CL2SD_REQ_CHARGE   =  7000; // 구매요청
        try
        {
        	System.out.println("==================== Write ====================");
            showLog("소켓으로 데이터 전송을 시도하고 있습니다.");
            System.arraycopy(this.toByteArray2(CL2SD_REQ_CHARGE),     0,           buf, 4, 4);
            System.arraycopy(this.toByteArray2(mCarrier),     0,           buf, 8, 4);
            System.arraycopy(this.toByteArray2(mCarrier),     0,           buf, 12, 4);
            System.arraycopy(this.toByteArray2(mGame_idx),    0,           buf, 16, 4);
            System.out.println("Write Carrier:" + mCarrier + " game_idx:" + mGame_idx);
            String bid              = mPid+"\0";
            int bid_len             = bid.length();
            System.arraycopy(this.getStringByte(bid), 0, buf, 20, bid_len);

            // Because the pattern has only one group, "$10" means group 1 followed by a literal 0,
            // so a 0 is inserted after the first three digits. An 11-digit number becomes 12
            // digits, exactly the 12 bytes copied next; a shorter result makes that copy throw.
            String phoneNo          = ((TelephonyManager)this.getSystemService(TELEPHONY_SERVICE)).getLine1Number().replaceFirst("(\\d\\d\\d)", "$10");
            System.arraycopy(this.getStringByte(phoneNo),    0, buf, 20+bid_len, 12);

            // The length field is filled last, once bid_len is known.
            System.arraycopy(this.toByteArray2(bid_len+32+12),               0, buf, 0, 4);
            byte[] buf2 = new byte[bid_len+32+12];
            System.arraycopy(buf, 0, buf2, 0, bid_len+32+12);

            if(billSockAPI.writeBytes(buf2))
            {
            	System.out.println("==================== Write...[Success] ====================");
                showLog("소켓으로 데이터를 전송했습니다.");
                return true;
            }
        }
        catch (RemoteException e) {
        	System.out.println("==================== Write...[Error] ====================");
        	showLog("소켓으로 데이터를 전송하는 과정 중에 실패했습니다.\n" + e.getStackTrace().toString());
        }
    	System.out.println("==================== Write...[Error] ====================");
    	showLog("소켓으로 데이터를 전송하는 과정 중에 실패했습니다.");
        showLog("FAIL");
        return false;
    }

    /**
     * Reads a 16-byte reply whose status is buf[12]. Returns 1 on success, the raw negative code
     * for the six known errors, and 0 for a failed read or any other status; each outcome is also
     * reported through showLog.
     */
    int Read()
    {
        byte[] buf= new  byte[16];

        try
        {
        	System.out.println("==================== Read ====================");
            showLog("소켓으로부터 데이터를 받고 있습니다.");
            int ret = billSockAPI.readBytes(buf);
            System.out.println("==================== Read : " + ret);
            if (ret == -1) {
            	System.out.println("==================== Read...[Fail] ====================");
                showLog("소켓으로부터 데이터를 받는데에 실패했습니다.");
                showLog("FAIL");

                return 0;
            }
            System.out.println("==================== Read...[Success] ====================");
            showLog("소켓으로부터 데이터를 받았습니다.");
        }
        catch (RemoteException e) {
        	System.out.println("==================== Read...[Fail] ==========");
        	showLog("소켓으로부터 데이터를 받는받는 과정에서 실패했습니다.\n" + e.getStackTrace().toString());
            showLog("FAIL");
            return 0;
        }
        
        for (int i = 0 ; i < 16; i++)
        {
        	System.out.println ("[" + i + "]" + (int)(buf[i]));
        }
        // Big-endian int from bytes 11-14; it is only printed, and the status test looks at
        // buf[12] alone.
        int GetToByte_Price = toInt(buf[11], buf[12], buf[13], buf[14]);
        System.out.println("price:" + GetToByte_Price);          
        String[] error_msg = new String[] {"ERR_MONTH", "ERR_LGMAN", "ERR_UPGRADE",
    			"ERR_HALL1", "ERR_HALL2", "ERR_ETC"};
        // buf[12] is a signed byte, so negative codes compare directly; a received 0xF6 reads as
        // -10 and maps to ERR_HALL1.
        if(buf[12]==1)
        {
        	System.out.println("purchase success");
        	showLog("PASS"); 
            return 1;
        }else if(buf[12]== -2 ){
        	showLog(error_msg[0]); 
            return buf[12];
        }else if(buf[12]== -4 ){
        	showLog(error_msg[1]); 
            return buf[12];
        }else if(buf[12]== -5 ){
        	showLog(error_msg[2]); 
            return buf[12];
        }else if(buf[12]== -10 ){
        	showLog(error_msg[3]); 
            return buf[12];
        }else if(buf[12]== -11 ){
        	showLog(error_msg[4]); 
            return buf[12];
        }else if(buf[12]== -12 ){
        	showLog(error_msg[5]); 
            return buf[12];
        }
        else
        {
        	System.out.println("purchase fail");
            showLog("FAIL");
            return 0;
        }
    }


    /**
     * Always ends with the closed message. A RemoteException also emits FAIL, so a purchase that
     * has already reported 1 can then report 0 as well.
     */
    void Close()
    {
        try
        {
            showLog("소켓을 닫고 있습니다.");
            billSockAPI.close();
        }
        catch (RemoteException e) {
        	showLog("소켓을 닫는데에 실패했습니다.\n" + e.getStackTrace().toString());
            showLog("FAIL");
        }

        showLog("소켓을 닫았습니다.");
    }

    /**
     * Big-endian, most significant byte first; Write uses toByteArray2 instead.
     */
    final byte[] toByteArray(int n) {
        return new byte[] { 
                (byte) ((n & 0xff000000) >> 24),
                (byte) ((n & 0x00ff0000) >> 16),
                (byte) ((n & 0x0000ff00) >> 8),
                (byte) ((n & 0x000000ff))
        };
    }
    
    /**
     * Little-endian: 7000 (0x1B58) gives {0x58, 0x1B, 0x00, 0x00}.
     */
    final byte[] toByteArray2(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) ((n & 0xff000000) >> 24);
        b[2] = (byte) ((n & 0x00ff0000) >> 16);
        b[1] = (byte) ((n & 0x0000ff00) >> 8);
        b[0] = (byte) ((n & 0x000000ff));
        return b;
    }
    

    /**
     * Masking with 0xff stops sign extension, so bytes 0x00, 0x00, 0x01, 0xF4 give 500 instead of
     * a negative value.
     */
    final int toInt(byte b1, byte b2, byte b3, byte b4) {
        int n1 = b1 & 0xff;
        int n2 = b2 & 0xff;
        int n3 = b3 & 0xff;
        int n4 = b4 & 0xff;

        return (n1 << 24) | (n2 << 16) | (n3 << 8) | (n4 << 0);
    }

    /**
     * Reads the first four elements big-endian; b must have at least four.
     */
    final int toInt(byte[] b) {
        return toInt(b[0], b[1], b[2], b[3]);
    }
    
    /**
     * Falls back to the platform default charset if EUC-KR is unsupported.
     */
    final byte[] getStringByte(String str) {
        byte[] byteString;
        try {
            byteString=str.getBytes("EUC-KR");
        } catch(UnsupportedEncodingException e) {
            byteString=str.getBytes();
        }
        return byteString;
    }
    
  //*DRM

		protected void LGTDRMCheck(String aid, String pid) {
			// Stores pid in mAid, which later purchase connections also send, and aid for
			// executeArm, then binds on the handler thread; the outcome arrives through
			// CBDRMResult.
			System.out.println("========================== LGTDRMCheck Enter");
			mAid = new String(pid);
			mArmId = new String(aid);
			System.out.println("========================== LGTDRMCheck ========================"
							+ mAid);
			mHandler.post(new Runnable() {
				public void run() {
					LGT_runService();

				}
			});

		}
    	/**
    	 * Only an accepted new bind returns true, and the check then continues in
    	 * ArmInterfaceConnection. A bind that is already held or a refused bind falls through, so
    	 * any held bind is released and -1 is reported with the not-installed message.
    	 */
    	final boolean LGT_runService()
    	{
  				try{ 
  						bInterface = true;  						
  						if(this.LGT_armCon == null){ 
  								LGT_armCon = new ArmInterfaceConnection();
  								Boolean conRes = this.bindService(new Intent(ArmInterface.class.getName()), LGT_armCon,Context.BIND_AUTO_CREATE);
  										
  								if(conRes)
  								{
  								    return true;
  								}
  						}					
  				}catch (Exception e) {
  						e.printStackTrace();
  						// Release runs again below; that second call only resets bInterface,
  						// because LGT_armCon is already null.
  						LGT_releaseService();
  				}
  				LGT_releaseService();
  				resMsg = "연동 프로그램이 설치되어 있지 않습니다. 휴대폰 업그레이드를 수행해주세요.";
  				CBDRMResult(resMsg, -1);		
  				return false;

    	}

    	/**
    	 * After the first call LGT_armCon is null, so repeat calls only reset bInterface.
    	 */
    	private void LGT_releaseService() 
    	{
    		if(LGT_armCon!=null)
    		{
    			this.unbindService(LGT_armCon);
    			LGT_armCon = null;
    			bConnect = false;
    		}
    		bInterface = false;
    		
    	}
       	/**
       	 * Runs executeArm in the bind callback, passes its code to LGT_onArmResult, and releases
       	 * the bind on both the success and the exception path, so each check holds the service
       	 * once. An exception reports nothing to native code.
       	 */
       	class ArmInterfaceConnection implements ServiceConnection{
    		public void onServiceConnected(ComponentName name, IBinder boundService) {	
    			// Reuses an existing proxy; onServiceDisconnected clears it so that a later bind
    			// gets a fresh one.
    			if(armInterface == null)
    			{
    				armInterface = ArmInterface.Stub.asInterface(boundService);
    			}
    			bConnect = true;
    			try { 			
    					int res = armInterface.executeArm(mArmId);					
    					LGT_onArmResult(res);
    			}catch (Exception e) {
    					e.printStackTrace();
    					LGT_releaseService();
    					return;
    			}
    			LGT_releaseService();
    		}
    		
    		public void onServiceDisconnected(ComponentName name) {
    			bConnect = false;
    			armInterface = null;
    		}
    	}
    	/**
    	 * Maps the executeArm code to a user message, with a default message for unlisted codes.
    	 * The raw code goes to CBDRMResult unchanged, so native code decides by the number, and 1
    	 * is the only non-negative listed code.
    	 */
    	public void LGT_onArmResult(int res)
    	{
    		try
    		{
    			System.out.println("DRM_Result...res:"+res);
    			switch(res)
    			{
    			case -268435452:
    				resMsg = "사용권한이 확인되지 않았습니다. 휴대폰의 컨텐츠관리자->어플리케이션 메뉴에서 com.lgt.arm을 다시 설치해 주세요.(4)";
    				break;
    			case -268435448:
    				resMsg = "사용권한이 확인되지 않았습니다. 다시 시도해 주세요.(8)";
    				break;
    			case -268435447:
    				resMsg = "구매이력이 확인되지 않았습니다. 고객센터(019114)로 문의하세요.(9)";
    				break;
    			case -268435446:
    				resMsg = "OZ 스토어 사용권한이 등록되지 않았습니다. 가입 후 이용해주세요.(A)";
    				break;
    			case -268435444:
    				resMsg = "사용권한 확인 시간을 초과하였습니다.다시 시도해주세요.(C)";
    				break;
    			case -268435443:
    				resMsg = "어플리케이션의 사용권한이 등록되지 않았습니다. 고객센터(019114)로 문의하세요.(D)";
    				break;
    			case -268435442:
    				resMsg = "사용권한을 확인할 수 없습니다. 다시 시도해 주세요.(E)";
    				break;
    			case -268435439:
    				resMsg = "단말의 사용권한을 확인할 수 없습니다.(11)";
    				break;
    			case -268435438:
    				resMsg = "어플리케이션의 사용권한을 확인할 수 없습니다. 고객센터(019114)로 문의하세요.(12)";
    				break;
    			case -268435437:
    				resMsg = "서비스 연결이 어렵습니다. 네트워크 설정을 WiFi 또는 3G로 설정하시고 잠시 후 다시 시도해주세요.(13)";
    				break;
    			case -268435436:
    				resMsg = "사용권한이 확인되지 않았습니다. 휴대폰의 컨텐츠관리자->어플리케이션 메뉴에서 com.lgt.arm을 다시 설치해 주세요.(14)";
    				break;
    			case 1:
    				resMsg = "라이센스 발급이 성공하였습니다(1)";
    				break;
    				default:
    					resMsg = "예상치 못한 오류입니다. 다시 시도해 주세요.";
    					break;
    			}
    			System.out.println("DRM_Result...msg:"+resMsg);
    			System.out.println("DRM_Result...close");
				CBDRMResult(resMsg, res);			
    		}
    		catch (Exception e) {
    			System.out.println("DRM_Result...exception");
    		}
    	}
    		
		/**
		 * Bodies are supplied by native code. Purchase callbacks come mostly from the worker
		 * thread, except runService's bind errors, which come from the main thread, as do all DRM
		 * results.
		 */
		native public void CBPurchaseResult (int result);
		native public void CBDRMResult(String msg, int result);	
		native public void CBPurchaseRetMsg (String msg);

		
}

//** IDEAWORKS3D LGTActivity END
