/*
 * Listens on the microphone for an audio-encoded identifier and returns what it carries as a
 * string map. receive() checks Static_Var flags, then runs one of two loops that keep a sliding
 * two-second window of 16-bit mono samples and pass it to a Mit2JNI decoder. receive_ID returns
 * the decoded id, group and type directly. receive_Int posts them as JSON to a server and returns
 * the reply, switching once between two base URLs on failure. The AudioRecord, decoder and last
 * instance are static and shared. Each instance's `interrecv` semaphore is held while its loop
 * runs, so interruptReceive() and a new constructor wait for a running loop to stop.
 */
package com.priberio.mit2globaldemo;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.priberio.mit2jni.Mit2JNI;
import com.priberio.settings.Static_Var;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Only one AudioRecord exists per process, because recordUnit is static, so at most one instance
 * should be listening at a time.
 */
public class Mit2GlobalDemo {

    // general
    public static int SAMPLE_RATE = 44100;          // SAMPLING RATE
    /**
     * The values derived from this block are computed once, when the class loads, so changing
     * SAMPLE_RATE, BUFFED_SECONDS or BUAD_RATE later does not resize any buffer.
     */
    public static int BUFFED_SECONDS = 2;           // BUFFERED SECONDS
    public static int BUAD_RATE = 25;               // BAUD RATE
    public static String mode_name="";              // MODE NAME
    public static Context mContext;

    // more advance options
    public static boolean USE_FLIPPING = true;      // SHIFT THE DECODE WINDOW OVER SEVERAL PHASES

    //param for recording
    private static int BITS_PER_SECOND = BUAD_RATE;                                        // Bit/S
    /**
     * 44100 / 25 = 1764 samples per bit at the default settings.
     */
    private static int DATA_SIZE = SAMPLE_RATE / BITS_PER_SECOND;
    private static int SHIFT_PHASES = 8;
    /**
     * Step by which the decode window moves on each pass: 1764 / 8 = 220 (integer division drops
     * the half sample).
     */
    private static int Flip = DATA_SIZE / SHIFT_PHASES;
    private static int valid_data_size = SAMPLE_RATE * BUFFED_SECONDS;                      // 2 sec
    /**
     * 88200 / 8 = 11025 new samples are read on each pass, so the window advances by one eighth of
     * its length per decode.
     */
    private static int read_buffer_size = valid_data_size / SHIFT_PHASES;                   // 0.25 sec
    /**
     * 88200 + 220 * 8 = 89960, leaving room for the window to sit at any offset from 0 to 7 * 220
     * = 1540 and still fit.
     */
    private static int buffer_size = valid_data_size + Flip * SHIFT_PHASES;
    /**
     * 88200 - 11025 = 77175 older samples are kept from the previous window on each pass.
     */
    private static int remain_buffer_size = valid_data_size - read_buffer_size;
    public static final int inputChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    public static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    // instance
    static Mit2JNI decoder = null;      // Real core
    static AudioRecord recordUnit=null; // Recording Unit
    /**
     * Most recently constructed instance; a new constructor or closeAndRelease() stops its receive
     * loop first.
     */
    static Mit2GlobalDemo preInstance=null;
    static AudioTrack playback=null;

    private String KEY_GLOBALDEMO="YOUR_LICENCE_KEY";

    /**
     * Static and fair, so constructors on different threads run one after another.
     */
    private static final Semaphore available = new Semaphore(1, true);    //only one constructor at a time
    /**
     * Held for the whole of a receive loop; interruptReceive() acquires and releases it to wait
     * until that loop has let go.
     */
    public Semaphore interrecv;                                                  //guards this instance's receive unit

    //recording unit's buffer size
    static  int recordUnitBufferSize=0;

    /**
     * Volatile so a flag set by interruptReceive() on another thread is seen by the running loop,
     * which checks it between each blocking step.
     */
    private volatile boolean interruptFlag;
    /**
     * Timeout in seconds, measured from lastJobTime; 0 or less means listen until interrupted or
     * until something decodes.
     */
    public double timeout=0;
    /**
     * Must be set by the caller to a start time in milliseconds before receive(); every exit of a
     * loop replaces it with the elapsed milliseconds.
     */
    public double lastJobTime;
    public short [] sr;

    /**
     * One map per instance, reused and cleared on each result, so a caller's returned map changes
     * on that instance's next decode.
     */
    private HashMap<String, String> map = new HashMap<String, String>();
    private int URLFLAG=0;                //0 = first server attempt, 1 = already switched to the other server

    /**
     * Runs under the static semaphore: stops the previous instance, makes the shared decoder if
     * there is none, and makes sure the shared record unit exists.
     */
    public Mit2GlobalDemo(){
        try {
            available.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(preInstance!=null) {
            // Blocks until the previous instance's receive loop has released its semaphore.
            preInstance.interruptReceive();//make sure previous instance is stopped
        }
        // The field has no initializer, so each new instance creates its semaphore here.
        if(interrecv==null){
            interrecv= new Semaphore(1, true);
        }
        try {
            interrecv.acquire();                        //obtain this instance receive unit as well
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(decoder==null){
            decoder=new Mit2JNI();
            decoder.setLicence(KEY_GLOBALDEMO);
        }

        preInstance=this;

        arrangeRecordUnit();
        available.release();                        //release all except receive unit
        interrecv.release();

    }



    //-------------FUNCTION GROUPS--------------
    public HashMap<String, String> receive() {

        // Returns an error map, without recording, when the check is on and appID is null or empty
        // or checkPackageName(appID) returns true.
        if(Static_Var.isPackageNameCheck && (Static_Var.appID==null || Static_Var.appID.length()==0 || Static_Var.checkPackageName(Static_Var.appID)))
        {
            map.clear();
            map.put("errorMessage","Error in PackageName");
            return map;
        }

        if(Static_Var.isWork ) {
            // isID selects the local result (id, group, type); otherwise the id is looked up on
            // the server.
            if(Static_Var.isID) return receive_ID();
            else {
                // Each call to receive_Int starts on the first server attempt.
                URLFLAG = 0;
                return receive_Int();
            }
        }
        else {
            map.clear();
            map.put("errorMessage","Error in initLaunch");
            return map;
        }
    }

    private HashMap<String, String> receive_ID() {

        interruptFlag = false;
        if(interruptFlag) return null;
        try {
            interrecv.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A new decoder is created on every call, replacing the shared one.
        decoder=new Mit2JNI();
        decoder.setLicence(KEY_GLOBALDEMO);
        if(interruptFlag) {
            interrecv.release();
            return null;
        }

        arrangeRecordUnit();
        recordUnit.startRecording();
        if(interruptFlag) {
            recordUnit.stop();

            interrecv.release();
            return null;
        }



        short[] buffer = new short[buffer_size];
        short[] readBuffer  = new short[read_buffer_size];
        int phase = 0;

        // probe the record unit; recreate it if nothing could be read
        int bufferReadResult = recordUnit.read(buffer, 0, 10 );
        if(bufferReadResult == 0) {
            arrangeRecordUnit(true);
            recordUnit.startRecording();
        }

        while (!interruptFlag) {

            // Without flipping both offsets stay 0, so the window always starts at 0 and the last
            // 1760 samples are zeroed each pass.
            int decode_offset, shift_offset ; decode_offset = shift_offset = 0;
            if(USE_FLIPPING) {
                // With flipping, the window moves 220 samples per pass and wraps after 8. For
                // example, at phase 0 decode_offset is 0 and shift_offset 220, and at phase 7 they
                // are 1540 and 0.
                decode_offset = ((phase) * Flip);
                phase = (phase + 1) % SHIFT_PHASES;
                shift_offset = (phase * Flip);
            }

            // Drops the oldest 11025 samples of the previous window (it began at decode_offset)
            // and moves the other 77175 to the new start. At phase 0, buffer[11025..88200) goes to
            // buffer[220..77395).
            System.arraycopy(buffer,decode_offset + read_buffer_size, buffer, shift_offset, remain_buffer_size);
            // Blocks until the record unit delivers the next quarter second.
            recordUnit.read(readBuffer, 0 , read_buffer_size);
            // Appends the new samples right after the kept ones, so the window is shift_offset to
            // shift_offset + 88200.
            System.arraycopy(readBuffer, 0 , buffer, shift_offset + remain_buffer_size, read_buffer_size);

            if(interruptFlag) break;

            // Zeroes everything outside the current window, so the decoder sees silence around it.
            // At shift 220 that is buffer[88420..89960) and buffer[0..220).
            if(shift_offset + valid_data_size != buffer_size) {
                Arrays.fill(buffer, shift_offset + valid_data_size, buffer_size, (short)0);
            }
            if(shift_offset > 0) {
                Arrays.fill(buffer, 0, shift_offset, (short)0);
            }



            // Gets the whole 89960-sample buffer; a null result means nothing decoded yet, and
            // listening goes on.
            String id =decoder.waveToData(buffer,SAMPLE_RATE );
            if(interruptFlag) break;

            if(id != null)
            {
                map.clear();

                String group=decoder.getHead();
                String type=decoder.getRtype();

                // Type "0" is reported as "3"; other types pass through unchanged.
                if(type.equals("0")) type="3";

                map.put("id",id);
                map.put("group",group);
                map.put("type",type);

                recordUnit.stop();

                // Turns lastJobTime from the start timestamp into elapsed milliseconds.
                lastJobTime=System.currentTimeMillis()-lastJobTime;
                // release receive unit
                interrecv.release();
                return map;
            }

            // Example: with timeout 10, the loop stops once more than 10000 ms have passed since
            // lastJobTime. The check runs only after a full read and decode, so it can overshoot
            // by about one pass.
            if(timeout>0 && timeout*1000<(System.currentTimeMillis()-lastJobTime)) break;
        }

        recordUnit.stop();
        lastJobTime=System.currentTimeMillis()-lastJobTime;
        // release receive unit
        interrecv.release();
        // Leaves the flag set after a timeout or an interrupt.
        interruptFlag = true;

        return null;
    }

    /**
     * Same sliding-window loop as receive_ID, but each decoded id is posted to the server and the
     * JSON reply is returned.
     */
    private HashMap<String, String> receive_Int() {


        interruptFlag = false;
        if(interruptFlag) return null;
        try {
            interrecv.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        decoder=new Mit2JNI();
        decoder.setLicence(KEY_GLOBALDEMO);
        if(interruptFlag) {
            interrecv.release();
            return null;
        }

        arrangeRecordUnit();
        recordUnit.startRecording();
        if(interruptFlag) {
            recordUnit.stop();

            interrecv.release();
            return null;
        }



        short[] buffer = new short[buffer_size];
        short[] readBuffer  = new short[read_buffer_size];
        int phase = 0;

        // probe the record unit; recreate it if nothing could be read
        int bufferReadResult = recordUnit.read(buffer, 0, 10 );
        if(bufferReadResult == 0) {
            arrangeRecordUnit(true);
            recordUnit.startRecording();
        }

        while (!interruptFlag) {
            // Same offset scheme as receive_ID: the window moves by 220 samples per pass when
            // flipping is on.
            int decode_offset, shift_offset ;
            decode_offset = 0;
            shift_offset = 0;

            if(USE_FLIPPING) {
                decode_offset = ((phase) * Flip);
                phase = (phase + 1) % SHIFT_PHASES;
                shift_offset = (phase * Flip);
            }
            System.arraycopy(buffer,decode_offset + read_buffer_size, buffer, shift_offset, remain_buffer_size);
            recordUnit.read(readBuffer, 0 , read_buffer_size);
            System.arraycopy(readBuffer, 0 , buffer, shift_offset + remain_buffer_size, read_buffer_size);

            if (interruptFlag) break;

            if(shift_offset + valid_data_size != buffer_size) {
                Arrays.fill(buffer, shift_offset + valid_data_size, buffer_size, (short)0);
            }
            if(shift_offset > 0) {
                Arrays.fill(buffer, 0, shift_offset, (short)0);
            }
            String id =decoder.waveToData(buffer,SAMPLE_RATE );
            if(interruptFlag) break;


            if(id != null)
            {
                map.clear();

                String group=decoder.getHead();
                String type="";

                if(decoder.getRtype().equals("0")) type="3";
                else type=decoder.getRtype();

                // Refreshes the Static_Var location fields before they are put into the request.
                Static_Var.getLocationInfo();

                String urlStr =Static_Var.RealUrl + "getData.php";
                URL url;
                String jsonString="";
                HttpURLConnection connection=null;

                try {

                    url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setRequestProperty("Accept",  "application/json");
                    // Connect and read each wait up to 30 seconds, while the loop blocks and no
                    // audio is read.
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);


                    //send JSON format
                    JSONObject jsonObj = new JSONObject();

                    jsonObj.put("ID",id);                                   //regular saving format
                    jsonObj.put("appID", Static_Var.appID);                 //appID
                    jsonObj.put("merID", Static_Var.merID);                 //Device ID
                    jsonObj.put("lang", Static_Var.LANGUAGE);               //Device Language
                    jsonObj.put("phoneManufacturer", Static_Var.MANUFACTURER);    //Phone Manufacturer
                    jsonObj.put("phoneModel", Static_Var.MODEL);                  //Phone Model
                    jsonObj.put("OS", "android");                           //OS name
                    jsonObj.put("OS_ver", Static_Var.VERSIONRELEASE);             //OS version
                    jsonObj.put("longitude", Static_Var.dLng);                 //longitude
                    jsonObj.put("latitude", Static_Var.dLat);                 //latitude
                    jsonObj.put("groupID", group);                           //Group ID
                    jsonObj.put("mode", type);

                    OutputStream out = connection.getOutputStream();
                    out.write(jsonObj.toString().getBytes("UTF-8"));
                    out.flush();
                    out.close();

                    StringBuilder sb = new StringBuilder();

                    // Any status other than 200 goes to the URL-switching branch, not to the reply
                    // parser.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        URLFLAG=0;
                        //Read
                        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

                        String line = null;
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        jsonString = sb.toString();

                        // getString on a missing key throws, and the catch below then treats it
                        // like a network failure.
                        JSONObject responseJSONObj = new JSONObject(jsonString);
                        connection.disconnect();

                        // A reply with an empty errorMessage is a success. Both branches return
                        // the same fields, with errorMessage copied as it is.
                        if (responseJSONObj.getString("errorMessage").length() == 0) {
                            map.put("errorMessage",responseJSONObj.getString("errorMessage"));
                            map.put("title",responseJSONObj.getString("title"));
                            map.put("action",responseJSONObj.getString("action"));
                            map.put("value1",responseJSONObj.getString("value1"));
                            map.put("value2",responseJSONObj.getString("value2"));
                            map.put("group",group);
                            map.put("type",type);

                            recordUnit.stop();
                            lastJobTime=System.currentTimeMillis()-lastJobTime;

                            // release receive unit
                            interrecv.release();
                            return map;
                        }
                        else {
                            map.put("errorMessage",responseJSONObj.getString("errorMessage"));
                            map.put("title",responseJSONObj.getString("title"));
                            map.put("action",responseJSONObj.getString("action"));
                            map.put("value1",responseJSONObj.getString("value1"));
                            map.put("value2",responseJSONObj.getString("value2"));
                            map.put("group",group);
                            map.put("type",type);
                            recordUnit.stop();
                            lastJobTime=System.currentTimeMillis()-lastJobTime;
                            // release receive unit
                            interrecv.release();
                            return map;
                        }
                    }
                    else //connection failed
                    {
                        // Swaps RealUrl between the two known base URLs; any other value is left
                        // unchanged.
                        if(Static_Var.RealUrl.equals(Static_Var.PribeRioUrlTW)) {
                            Static_Var.RealUrl=Static_Var.PribeRioUrlCN;
                        }
                        else if(Static_Var.RealUrl.equals(Static_Var.PribeRioUrlCN)) {
                            Static_Var.RealUrl=Static_Var.PribeRioUrlTW;
                        }


                        // After the first failure the loop goes back to listening, and the next
                        // decoded id is sent to the other URL. A second failure in a row returns
                        // "HTTP NOT FOUND".
                        if(URLFLAG==0) {
                            connection.disconnect();
                            URLFLAG=1;
                            continue;
                        }

                        else if(URLFLAG==1) {

                            connection.disconnect();
                            String errorMessage ="HTTP NOT FOUND";
                            map.put("errorMessage", errorMessage);
                            map.put("title", "");
                            map.put("action", "");
                            map.put("value1", "");
                            map.put("value2", "");
                            map.put("group",group);
                            map.put("type",type);
                            recordUnit.stop();
                            lastJobTime=System.currentTimeMillis()-lastJobTime;
                            // release receive unit
                            interrecv.release();
                            return map;
                        }
                    }
                }
                catch (Exception e) {
                    // Same one-retry rule for exceptions. On the second failure the exception
                    // message becomes errorMessage and may be null.
                    if(URLFLAG==0) {
                        if(Static_Var.RealUrl.equals(Static_Var.PribeRioUrlTW)) {
                            Static_Var.RealUrl=Static_Var.PribeRioUrlCN;
                        }
                        else if(Static_Var.RealUrl.equals(Static_Var.PribeRioUrlCN)) {
                            Static_Var.RealUrl=Static_Var.PribeRioUrlTW;
                        }

                        URLFLAG=1;
                        if(connection!=null) connection.disconnect();
                        continue;
                    }
                    else if(URLFLAG==1){
                        if(connection!=null) connection.disconnect();
                        String errorMessage=e.getMessage();
                        map.put("errorMessage", errorMessage);
                        map.put("title", "");
                        map.put("action", "");
                        map.put("value1", "");
                        map.put("value2", "");
                        map.put("group",group);
                        map.put("type",type);
                        recordUnit.stop();
                        lastJobTime=System.currentTimeMillis()-lastJobTime;
                        // release receive unit
                        interrecv.release();
                        return map;
                    }
                }
            }
            // The timeout also covers the time spent in the HTTP requests, since lastJobTime is
            // only read here.
            if(timeout>0 && timeout*1000<(System.currentTimeMillis()-lastJobTime)) break;
        }
        recordUnit.stop();
        lastJobTime=System.currentTimeMillis()-lastJobTime;
        // release receive unit
        interrecv.release();
        interruptFlag = true;

        return null;
    }

    private void setPowerModeFull() {
    }

    private void setPowerModeNormal() {
    }

    private void setPowerModeSlow() {
    }

    /**
     * Sets the stop flag, then blocks until the running loop releases the semaphore, so the record
     * unit has stopped when this returns. It returns at once if no loop is running.
     */
    public void interruptReceive() {

        interruptFlag = true ;
        try {
            interrecv.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        interrecv.release();


    }

    /**
     * Stops this instance and the last constructed one, then releases the shared record unit so
     * the next arrangeRecordUnit() builds a new one.
     */
    public void closeAndRelease() {
        interruptReceive();
        if(preInstance!=null) {
            preInstance.interruptReceive();
            preInstance=null;
        }

        if(recordUnit!=null) {
            recordUnit.stop();
            recordUnit.release();
            recordUnit=null;
        }

    }

    private void arrangeRecordUnit() {
        arrangeRecordUnit(false);
    }
    /**
     * Recreates the unit when forced or when its buffer size differs from the expected one. force
     * requires an existing unit, because it calls stop() on it.
     */
    private void arrangeRecordUnit(Boolean force) {
        if(force || recordUnit!=null && recordUnitBufferSize!=2*read_buffer_size) {
            recordUnit.stop();
            recordUnit.release();
            recordUnit=null;
        }
        if(recordUnit == null) {
            //initializing record unit
            recordUnit=new AudioRecord(MediaRecorder.AudioSource.MIC,SAMPLE_RATE,inputChannelConfig, audioFormat,  2*read_buffer_size);
            recordUnitBufferSize=2*read_buffer_size;
        }

    }

}
