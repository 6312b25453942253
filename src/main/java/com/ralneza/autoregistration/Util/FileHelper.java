/*
 * Keeps a few small registration state files in the first writable directory from the BBSYS_PATHS
 * resource, falling back to the app data directory, and mirrors each file's content into
 * SharedPreferences as a backup. Construction finds the directory and then creates or restores the
 * info files, so every path-based call depends on that order. CaivsAuto.txt holds one comma line
 * "time,phase,sms" that setBbsysInfo and getBbsysInfo edit and read by index. When a file is
 * missing its preferences copy is written back; when only the file exists, its first line is
 * copied into preferences. Instance methods lock on the singleton; the static read and write
 * helpers take no lock.
 */
package com.ralneza.autoregistration.Util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.ralneza.autoregistration.R;
import com.ralneza.autoregistration.common.Constants;
import com.ralneza.autoregistration.common.SharedPreferencesHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

public class FileHelper {

    /**
     * Singleton built by getInstance; the Context passed on the first call is the only one ever
     * kept.
     */
    private static FileHelper fileHelper;

    private Context mContext;

    private static String TAG = ConfigManager.CAIVS_TAG + FileHelper.class.getSimpleName();

    /**
     * Directory prefix ending in a separator, set once by initParameter; every getFilePath result
     * is this string plus a file name.
     */
    private String mBbsysPath;

    /**
     * Static so other code can read them, but they are only assigned by checkAllInfoFiles on the
     * current instance.
     */
    public static String mCaivsCompletePath;
    public static String mCaivsAutoPath;
    /**
     * Set true once any BBSYS path is found usable; nothing here sets it back to false.
     */
    public static boolean BBSExist = false;

    /**
     * Comma-separated positions in CaivsAuto.txt, so the default "0,0,0" means time 0, phase 0,
     * sms 0.
     */
    public static int BBSYS_FIELD_REGISTER_TIME = 0;
    public static int BBSYS_FIELD_REGISTER_PHASE = 1;
    public static int BBSYS_FIELD_REGISTER_SMS = 2;

    public static String INIT_CAIVS_COMPLETE_INFO = "0";
    public static String INIT_CAIVS_PHASE_INFO = "0,0,0";
    /**
     * These defaults are computed once at class load, so the token stays the same for the whole
     * process until it is persisted.
     */
    public static String INIT_CAIVS_TOKEN_INFO = GetInfo.getUUID();
    public static String INIT_CAIVS_INIT_VERSION_INFO = "V" + Build.DISPLAY + "-" + Build.VERSION.RELEASE + ";";
    public static String INIT_CAIVS_INIT_SUB_VERSION_INFO = GetInfo.getInitBuildVersionInfo();

    public FileHelper(Context context){
        mContext = context;
        // Must run before getFilePath is used, since mBbsysPath is still null until it returns.
        initParameter();
        Log.d(TAG, "Now BBSYS paht: "+getFilePath("test.txt"));
    }

    /**
     * Lazy creation inside a class-level lock so concurrent first calls build a single instance.
     */
    public static FileHelper getInstance(Context context){
        synchronized (FileHelper.class){
            if (fileHelper==null){
                fileHelper = new FileHelper(context);
            }
            return fileHelper;
        }
    }

    private void initParameter(){

        // Result is only logged; path selection does not depend on it.
        boolean isSupportTreble = getIsSupportTreble();
        Log.d(TAG, "checkBBSYSPathIsExists: isSupportTreble: "+isSupportTreble);

        // The directory must be known before checkAllInfoFiles builds its paths from it.
        mBbsysPath = findBBSYSPath(mContext);
        checkAllInfoFiles();

    }



    /**
     * Resource entries are joined to the file name with no separator, so each entry must end with
     * "/". A path counts as usable if the check file already exists or can be created there; the
     * first usable entry wins. If none work the result is the data directory plus "/", or "" when
     * that lookup fails, which makes later file names relative.
     */
    public static String findBBSYSPath(Context context){
        String[] paths = context.getResources().getStringArray(R.array.BBSYS_PATHS);
        String dataDirPath = getDataDirPath(context);
        // Falls back to the app data directory when no BBSYS path is usable
        String strPath = dataDirPath;
        for (String path : paths){

            File file = new File(path+"CaivsBBSYSCheck.txt");
            if (!file.exists()){
                try{
                    file.createNewFile();
                    if (file.exists()){
                        BBSExist = true;
                        strPath = path;
                        Log.d(TAG, "getBBSYSPath: createNewFile success ,path:"+strPath);
                        return strPath;
                    }
                }catch (Exception e){
                    Log.e(TAG, "getBBSYSPath: createNewFile failed ,path:"+path);
                }
            }else {
                BBSExist = true;
                strPath = path;
                Log.d(TAG, "getBBSYSPath: "+strPath);
                return strPath;
            }
        }
        return strPath;
    }

    /**
     * Returns "" rather than null when the package lookup throws, so callers can still
     * concatenate.
     */
    private static String getDataDirPath(Context context) {
        String ret = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            String dataDir = info.applicationInfo.dataDir;
            ret = dataDir + "/";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }
    private String getBBSYSPath(){
        return mBbsysPath;
    }


    public String getFilePath(String fileName){
        Log.d(TAG, "getFilePath: "+getBBSYSPath()+fileName);
        return getBBSYSPath()+fileName;
    }



    /**
     * Sets the two static paths first, because readNetInfoComplete, setBbsysInfo and getBbsysInfo
     * read them.
     */
    public void checkAllInfoFiles(){
        mCaivsCompletePath = getFilePath("CaivsComplete.txt");
        mCaivsAutoPath = getFilePath("CaivsAuto.txt");
        String array[] = {
                "CaivsAuto.txt","CaivsInfo.txt","CaivsComplete.txt"
        };
        for (String name : array){
            initCaivsFile(name);
        }
    }

    /**
     * Yields 0 for any failure, including an empty file, where read returns null and parseInt
     * throws.
     */
    public int readNetInfoComplete() {
        synchronized (this){
            Log.i(TAG, "readNetInfoComplete");
            int mState = 0;
            try {
                File file = new File(mCaivsCompletePath);

                // Recreating a missing file restores the preferences backup if one exists,
                // otherwise the default "0".
                if (false == file.exists())
                    initCaivsFile("CaivsComplete.txt");

                String state = read(mCaivsCompletePath);
                mState = Integer.parseInt(state);

                Log.i(TAG, "Read " + mCaivsCompletePath + " value is: " + mState);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mState;
        }
    }

    public void writeNetInfoComplete(int value) {
        synchronized (this){
            Log.i(TAG, "writeNetInfoComplete");
            try {
                // The preferences copy is only updated after the file write succeeds; a thrown
                // write skips it.
                write(mCaivsCompletePath, String.valueOf(value));
                SharedPreferencesHelper.getInstance(mContext).setCaivsFileContent("CaivsComplete.txt", String.valueOf(value));
                Log.i(TAG, "Write " + mCaivsCompletePath + " value is: " + value);
            } catch (Exception e) {
                Log.e(TAG, "writeNetInfoComplete: error :"+e );
                e.printStackTrace();
            }
        }
    }

    /**
     * A zero value is refused before the lock; a null value throws NullPointerException to the
     * caller because the unboxing check is outside the try.
     */
    public  void setBbsysInfo(int field,Long value){
        if (value.longValue() == 0L){
            Log.e(TAG, "setBbsysInfo: error value 0");
            return;
        }
        synchronized (this){
            try {
                File file = new File(mCaivsAutoPath);
                String[] array;

                if (false == file.exists())
                    initCaivsFile("CaivsAuto.txt");

                String content = read(mCaivsAutoPath);
                String newContent = "";
                // The file's first line is preferred and the preferences copy is used only when
                // the file yields no line; if both are empty the file is reset to "0,0,0" and the
                // new value is not applied.
                if(content != null || !TextUtils.isEmpty(SharedPreferencesHelper.getInstance(mContext).getCaivsFileContent("CaivsAuto.txt"))){
                    if (content == null) {
                        content = SharedPreferencesHelper.getInstance(mContext).getCaivsFileContent("CaivsAuto.txt");
                    }
                    array = content.split(",");
                    // Replaces one slot and keeps the other two, e.g. "0,0,0" with field 1 and
                    // value 5 becomes "0,5,0". Content with fewer than three comma fields throws
                    // here and lands in the catch.
                    if (field == 0){
                        newContent = value+","+array[1]+","+array[2];
                    }
                    else if(field == 1){
                        newContent = array[0]+","+value+","+array[2];
                    }
                    else if(field == 2){
                        newContent = array[0]+","+array[1]+","+value;
                    }else {
                        newContent = content;
                    }
                    write(mCaivsAutoPath,newContent);
                    SharedPreferencesHelper.getInstance(mContext).setCaivsFileContent("CaivsAuto.txt",newContent);
                    Log.d(TAG, "setBbsysInfo:"+newContent);
                }else{
                    resetCaivsAuto();
                    Log.e(TAG, "setBbsysInfo: line = null");
                }
            } catch (Exception e) {
                // Only recreates the file if it no longer exists; an existing file keeps its
                // content.
                initCaivsFile("CaivsAuto.txt");
                e.printStackTrace();
                Log.e(TAG, "setBbsysInfo: error :"+e );
            }
        }

    }

    /**
     * Returns -1 when the value cannot be produced: no content in file or preferences, a field at
     * or beyond the slot count, or any parse or index error (for example a negative field), in
     * which last case the file is also reset to "0,0,0".
     */
    public  Long getBbsysInfo(int field) {
        synchronized (this){
            String[] array = null ;
            long value = -1L;
            try {
                File file = new File(mCaivsAutoPath);
                if (false == file.exists())
                    initCaivsFile("CaivsAuto.txt");

                if(file == null)
                    return value;

                String content = read(mCaivsAutoPath);
                if (content == null) {
                    Log.e(TAG, "getBbsysInfo: line = null");
                    String backupContent = SharedPreferencesHelper.getInstance(mContext).getCaivsFileContent("CaivsAuto.txt");
                    if (TextUtils.isEmpty(backupContent)) {
                        resetCaivsAuto();
                        return value;
                    }else{
                        content = backupContent;
                    }
                }

                // Only the first line was read, so the split sees at most that line's slots.
                array = content.split(",");
                if(field >= array.length)
                    return value;

                Log.d(TAG, "getBbsysInfo: "+content+" -> "+DateHelper.covertMsToString(Long.parseLong(array[BBSYS_FIELD_REGISTER_TIME])));
                return Long.parseLong(array[field]);
            }catch (Exception e){
                resetCaivsAuto();
                e.printStackTrace();
                Log.e(TAG, "getBbsysInfo: error :"+e );
            }
            return value;
        }
    }

    /**
     * Uses the BBSYS directory itself as the time source: creation time on API 26 and above,
     * otherwise last-modified time. A directory that does not exist leaves the current time; a
     * time not after the 2018-01-01 start returns 0, so a clock that was unset when the directory
     * appeared reports 0.
     */
    public static long getFirstBootTime(){
        long defaultTime = System.currentTimeMillis();
        String startTimeString = "2018-01-01 00:00:00";
        long startTime = DateHelper.covertStringToMs(startTimeString);

        String bbsysPath = FileHelper.getInstance(AndroidContext.instance().get()).getBBSYSPath();
        String[] bbsysList = new String[]{bbsysPath};

        for(int i=0;i<bbsysList.length;i++){
            String filePath = bbsysList[i];
            File file = new File(filePath);
            if (file.exists()){
                long modifyTime = file.lastModified();

                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                        long createdMs = attrs.creationTime().toMillis();
                        // If reading attributes throws, the last-modified time stays in use.
                        modifyTime = createdMs;
                        Log.d(TAG, "getFirstBootTime: createdTime:"+DateHelper.covertMsToString(modifyTime));
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getFirstBootTime: error:"+e);
                    }
                }

                if (modifyTime>startTime){
                    defaultTime = modifyTime;
                }else{
                    defaultTime = 0L;
                }
                Log.d(TAG, "getFirstBootTime: "+modifyTime+", "+DateHelper.covertMsToString(defaultTime)+",files:"+file.getAbsolutePath());
                break;
            }
        }
        return defaultTime;
    }

    /**
     * Only the existence of the auto device file is checked; when it is missing both device files
     * are created, unless the build display string contains either marker, which is logged as a
     * factory build and skipped.
     */
    public void storeDevicesInformation(){
        synchronized (this){
            FileHelper helper = FileHelper.getInstance(mContext);
            String devicesInfoPath = helper.getFilePath("CaivsAutoDevceInformation.txt");
            try{
                File devicesInfoFile = new File(devicesInfoPath);
                if (!devicesInfoFile.exists()){
                    if (!Build.DISPLAY.contains("000F") && !Build.DISPLAY.contains("000L")){
                        initCaivsFile("CaivsAutoDevceInformation.txt");
                        initCaivsFile("CaivsSubDevceInformation.txt");
                    }else{
                        Log.i(TAG, "Factory Version don't store devices information");
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites only the file; the preferences copy keeps its previous content.
     */
    public void resetCaivsAuto() {
        synchronized (this){
            try {
                Log.e(TAG, "Reset CaivsDataAuto.txt file to " + INIT_CAIVS_PHASE_INFO);
                write(mCaivsAutoPath, INIT_CAIVS_PHASE_INFO);
            } catch (Exception e) {
                Log.e(TAG, "Reset Caivs.txt fail return!!!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Four cases: empty name does nothing; missing file with a backup writes the backup and flags
     * the BBSYS data as lost; missing file without a backup stores the default in preferences and
     * then writes it; existing file without a backup copies its first line into preferences. An
     * existing file with a backup is left alone. The lock is reentrant, so callers already holding
     * it can call this.
     */
    public void initCaivsFile(String name){
        synchronized (this){
            if(!TextUtils.isEmpty(name)){
                String mFilePath = getFilePath(name);
                String backupContent = SharedPreferencesHelper.getInstance(mContext).getCaivsFileContent(name);

                if(!new File(mFilePath).exists()){
                    try {
                        String initInfo = getInitInformation(name);
                        String defaultValue = initInfo;
                        Log.d(TAG, "initCaivsFile : "+name+", initInfo : "+initInfo);
                        if(!TextUtils.isEmpty(backupContent)){
                            defaultValue = backupContent;
                            SharedPreferencesHelper.getInstance(mContext).setIsBbsysLost(true);
                            Log.e(TAG, "initCaivsFile: BBSYS date is lost: "+mFilePath+", backup to BBSYS:"+backupContent);
                        }else{
                            // Stored before the write, so preferences hold the default even if the
                            // write below fails.
                            SharedPreferencesHelper.getInstance(mContext).setCaivsFileContent(name,initInfo);
                        }
                        write(mFilePath,defaultValue);
                        Log.i(TAG, "Create " + mFilePath + " success : " + defaultValue);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "1.initCaivsFile: write back to BBSYS failed : "+mFilePath+", "+e);
                    }
                }else{
                    if(TextUtils.isEmpty(backupContent)){
                        try {
                            String content = read(mFilePath);
                            Log.i(TAG, "initCaivsFile: BBSYS is exist :"+mFilePath+", backup to SharedPreference:"+content);
                            if(!TextUtils.isEmpty(content)){
                                SharedPreferencesHelper.getInstance(mContext).setCaivsFileContent(name,content);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(TAG, "2.initCaivsFile: write back to BBSYS failed : "+mFilePath+", "+e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Names not listed return "", which initCaivsFile would then write as an empty file.
     */
    public String getInitInformation(String file){
        String str = "";
        if (file.equals("CaivsAuto.txt") ){
            str = INIT_CAIVS_PHASE_INFO;
        } else if (file.equals("CaivsAutoDevceInformation.txt")){
            str = INIT_CAIVS_INIT_VERSION_INFO;
        }else if (file.equals("CaivsInfo.txt")){
            str = INIT_CAIVS_TOKEN_INFO;
        }else if (file.equals("CaivsComplete.txt")){
            str = INIT_CAIVS_COMPLETE_INFO;
        }else if (file.equals("CaivsSubDevceInformation.txt")){
            str = INIT_CAIVS_INIT_SUB_VERSION_INFO;
        }
        return str;
    }

    public boolean getIsSupportTreble(){
        // An unset property becomes "", which compares unequal to "true".
        String trebleEnabled = SystemProperties.get("ro.treble.enabled", "");
        return trebleEnabled.equals("true");
    }

    public static void setRegisterTime(long time){
        FileHelper.getInstance(AndroidContext.instance().get()).setBbsysInfo(BBSYS_FIELD_REGISTER_TIME,time);
    }
    public static void setRegisterPhase(long phase){
        FileHelper.getInstance(AndroidContext.instance().get()).setBbsysInfo(BBSYS_FIELD_REGISTER_PHASE,phase);
    }
    public static void setRegisterSMS(long sms){
        FileHelper.getInstance(AndroidContext.instance().get()).setBbsysInfo(BBSYS_FIELD_REGISTER_SMS,sms);
    }

    public static long getRegisterTime(){
        return FileHelper.getInstance(AndroidContext.instance().get()).getBbsysInfo(BBSYS_FIELD_REGISTER_TIME);
    }
    public static long getRegisterPhase(){
        return FileHelper.getInstance(AndroidContext.instance().get()).getBbsysInfo(BBSYS_FIELD_REGISTER_PHASE);
    }
    public static long getRegisterSMS(){
        return FileHelper.getInstance(AndroidContext.instance().get()).getBbsysInfo(BBSYS_FIELD_REGISTER_SMS);
    }

    /**
     * Deletes only the files; preferences copies stay, so a later initCaivsFile finds any backup
     * and restores from it, flagging the data as lost.
     */
    public void removeAllFile(){
        for (String file: Constants.CAIVS_FILES){
            String filePath = getFilePath(file);
            File removeFile = new File(filePath);
            boolean deleteSuc = removeFile.delete();
            Log.d(TAG, "removeAllFile: "+file+",success:"+deleteSuc);
        }
    }

    /**
     * Appends "\n" after every line, including the last, so the result ends with a newline
     * whenever the stream had any line.
     */
    public static String convertStreamToString(InputStream is) {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "convertStreamToString: " + e);
        }
        return sb.toString();
    }

    /**
     * Returns the whole file, or "" if it is missing or reading fails. Locks on the class, which
     * is a different lock from the instance methods.
     */
    public static String getStringFromFile(String path) {
        synchronized (FileHelper.class){
            String ret = "";

            File fl = new File(path);
            if (fl.exists()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(fl);
                    ret = convertStreamToString(fin);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "getStringFromFile: " + e);
                } finally {
                    try {
                        if (fin != null) {
                            fin.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.e(TAG, "getStringFromFile: file not exist!, " + path);
            }

            return ret;
        }
    }

    /**
     * Returns only the first line, without its terminator, or null for an empty file; a missing
     * file throws to the caller.
     */
    public static String read(String fileName) throws IOException {
        String content = null;

        FileReader file_reader = null;
        BufferedReader buf_reader = null;

        try {
            file_reader = new FileReader(fileName);
            buf_reader = new BufferedReader(file_reader);
            content = buf_reader.readLine();
            buf_reader.close();
        } catch(Exception e) {
            throw e;
        } finally {
            // Closing an already closed BufferedReader has no effect, so this repeat close after
            // the success path does no harm.
            if (buf_reader != null) { buf_reader.close(); }
            if (file_reader != null) { file_reader.close(); }
        }

        return content;
    }

    /**
     * Truncates the file and writes the content plus a line separator, so read on the same file
     * returns exactly the content written.
     */
    public static void write(String fileName, String content) throws IOException {
        FileWriter file_writter = null;
        BufferedWriter buf_writter = null;

        try {
            file_writter = new FileWriter(fileName, false);
            buf_writter = new BufferedWriter(file_writter);
            buf_writter.write(content);
            buf_writter.newLine();
            buf_writter.close();
            file_writter.close();
        } catch(Exception e) {
            throw e;
        } finally {
            if (buf_writter != null) { buf_writter.close(); }
            if (file_writter != null) { file_writter.close(); }
        }
    }
}
