/*
 * Receives incoming SMS broadcasts and, when SMS control is enabled, looks for the stored SMS code
 * followed by a command word. A matching message is stopped from further delivery. Its command,
 * arguments and sender are then passed to CmdHandler through WakefulIntentService. sendSms is the
 * reply path: it appends the battery level, sends the text and logs any failure.
 */
package org.calnotor.seekdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {

	Context context = null;
	SeekDroidPrefs settings = null;

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	
    	this.context = context;
    	this.settings = new SeekDroidPrefs(this.context);
    	
    	if(this.settings.getSmsEnable()){
    		//Retrieve the sms message received

	    String body = "";
	    String sender = "";

          Bundle bundle = intent.getExtras();
          if (bundle != null)
          {
            Object pdusExtra = bundle.get("pdus");
            // A missing or wrongly typed "pdus" extra becomes an empty array, so the loop is
            // skipped and the empty body ends processing below.
            Object[] pdus = (pdusExtra instanceof Object[]) ? (Object[]) pdusExtra : new Object[0];
            final SmsMessage[] messages = new SmsMessage[pdus.length];

            for (int i = 0; i < messages.length; i++)
            {
            	// Entries that are not byte arrays, or whose parsing throws NullPointerException,
            	// are skipped; sender and body keep the values from the last part that parsed.
            	if (!(pdus[i] instanceof byte[])) {
            		continue;
            	}
            	try{
		              messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
		              sender = messages[i].getOriginatingAddress();
		              // Multi-part messages are not supported, only the last part is kept
		              body = messages[i].getMessageBody().toString();
                }catch(NullPointerException e){	
                	;                	
                }
            }
          }
	  
    	  //Verify the origin number as well as the existence of a sms body in the intent.
          if(sender == null || sender.equals("") || body == null || body.equals("")) {
               // Nothing happens unless there is both a sender and a non-empty body.
               return;
          }
                    
          this.settings = new SeekDroidPrefs(this.context);

	// Format: (whitespace or start) CODE COMMAND [ARGS]
	String regex = "(\\s|^)";
	// ID
	regex += "(" + Pattern.quote(this.settings.getSmsCode()) + ")\\s";
	// Request
	regex += "([a-z]+)\\s?";
	// With code 1234, "hi 1234 locate now" gives command "locate" and args "now". CASE_INSENSITIVE
	// also accepts "LOCATE", quote keeps the code's characters literal, and DOTALL lets the args
	// span lines.
	regex += "(.*)?";


	// The code may be preceded by whitespace or stand at the start of the text;
        //  everything after the command is taken as its arguments.

        Pattern p = Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(body);


	if(m.find()){	
		//If sms regex message triggers then block sms from inbox.
		this.abortBroadcast();


		// 1 is the leading whitespace or start
		// 2 is the password
		String command = m.group(3);		
		
		// args is an empty string when nothing follows the command.
		String args = m.group(4); 		
		
		Log.d("SeekDroid SMSReceiver",command);			
    		
    		// We just confirmed that it indeed is an auth code
    		// And we have saved the command as well as any args

		        // Startup the WakefulIntentService for safe GPS Reporting
		        Intent serviceIntent = new Intent(this.context, CmdHandler.class);
		        serviceIntent.putExtra("command", command);
		        serviceIntent.putExtra("extra", args);
			serviceIntent.putExtra("sourceOfMsg",true);
		 	serviceIntent.putExtra("smsPhoneNumber", sender);
		        // The wakeful send keeps the device awake until CmdHandler runs. The extras mark
		        // the command as coming from SMS and carry the sender's number.
		        WakefulIntentService.sendWakefulWork(this.context, serviceIntent);
    		
    	}
    	}
    	
    }

    public static void sendSms(Context context, String body, String destAddress){
    	try {
    		SmsManager smsManager = SmsManager.getDefault();
  			// Every reply ends with the battery percentage from ServerRequests; any exception
  			// while building or sending is logged and swallowed.
  			body += " *" + context.getString(R.string.sms_battery_remaining) + ServerRequests.getBatteryLevel(context) + "%";
    		smsManager.sendTextMessage(destAddress,null,body,null,null);

    	} catch(Exception e){
    		Log.e("SeekDroid SMSReceiver", "Sending SMS failed. " + e.getMessage());
    	}
    }

}
