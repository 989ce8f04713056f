/*
 * Builds storage paths for recorded video, locked video and JPEG pictures, and keeps a SQLite
 * "recorder" table in step with the files on the storage root. getVideoPath creates a name under a
 * temp folder, makes room with checkSpaceAndDelete and inserts a row for it. updateVideoPath later
 * moves the file out of the temp folder and rewrites that row. The scan methods share the static
 * storageFiles list: a scan fills it and an insert pass writes one row per file. Every database
 * call goes through the single lazily created helper from getRsqliteHelper.
 */
package com.galrenex.qcarlib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMuxer;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.Keep;

import app.database.DatabaseManager;

import com.galrenex.qcarapi.recorder.QCarEncParam;
import com.galrenex.qcarapi.stream.QCarCamera;
import com.galrenex.qcarapi.util.QCarError;
import com.galrenex.qcarapi.util.QCarLog;
import com.galrenex.qcarlib.db.RecorderSQLiteOpenHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@Keep
public class RecorderUtil {
    public static boolean DEBUG = true;
    public static String TAG = "RecorderUtil";
    /**
     * File type codes passed as fileType to the path builders; codes 0 to 3 are for video and 4 is
     * for pictures.
     */
    public static final int MEDIA_VIDEO_TYPE_MIAN_STRAM         = 0;//主码流
    public static final int MEDIA_VIDEO_TYPE_MERGE_STREAM       = 1;//合成视频
    public static final int MEDIA_VIDEO_TYPE_SUB_STREAM         = 2;//子码流
    public static final int MEDIA_VIDEO_TYPE_COLLISION_STREAM   = 3;//碰撞enc
    public static final int MEDIA_VIDEO_TYPE_PICTURE_JPEG       = 4;//编码后的jpeg

    /**
     * Shared, unsynchronized list that the scan methods pass to StorageUtil.getStorageFilesSort
     * and that the insert loops then read; forceUpdateScanDirectory clears it before rescanning.
     */
    public static ArrayList<File> storageFiles = new ArrayList<>();

    /**
     * Created on the first getRsqliteHelper call and reused after that; code that uses it directly
     * may find it null before then.
     */
    public static RecorderSQLiteOpenHelper rsqliteHelper = null;

    public enum MediaDataType{
        VIDEO_DATA_TYPE,
        AUDIO_DATA_TYPE,
    }

    /**
     * 获得音视频后缀名
     *
     * @param strEncodeType 编码格式
     * @param type 0 mux   1 stream
     * @param oformat 输出格式
     *
     * @return 文件后缀名
     */
    public static String getSuffixName(String strEncodeType, int type, int oformat){
        // Any combination that no branch below matches keeps ".mp4", including a type other than 0
        // or 1.
        String suffix = ".mp4";
        // The TS format value depends on the API level, so it is compared as a local value rather
        // than a framework constant; on API 28 an oformat of 4 gives ".ts", elsewhere 2 does.
        int OUTPUT_FORMAT_MPEG_2TS = 2;
        /*API 28 上 TS 输出格式的取值为 4*/
        if (Build.VERSION.SDK_INT == 28) {
            OUTPUT_FORMAT_MPEG_2TS = 4;
        }
        if (type == 0) {//mux
            if (oformat == MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {//mp4
                suffix = ".mp4";
            } else if (oformat == OUTPUT_FORMAT_MPEG_2TS) {//ts
                suffix = ".ts";
            }
        } else if (type == 1) {//stream
            // Stream output is a raw elementary stream, so the suffix comes from the MIME type;
            // for example "video/hevc" does not contain "avc" and gives ".h265". A null
            // strEncodeType throws here.
            if (strEncodeType.contains("avc")) {//h264 csv
                suffix = ".h264";
            } else if (strEncodeType.contains("hevc")) {//h265 hevc
                suffix = ".h265";
            }
        }

        return suffix;
    }

    /**
     * Synchronized so concurrent first calls cannot build two helpers; only the Context from the
     * first call is used, and later ones are ignored.
     */
    public static synchronized RecorderSQLiteOpenHelper getRsqliteHelper(Context context){
        if (null == rsqliteHelper){
            rsqliteHelper = new RecorderSQLiteOpenHelper(context,"recorder");
        }
        return rsqliteHelper;
    }

    public static String stampToDate(long currentTimeMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // result is 14 digits in local time with one-second resolution, so two names built for the
        // same type, device and channel within the same second are identical.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(currentTimeMillis);
        return simpleDateFormat.format(date);
    }

    /**
     * 在录像前，需要检测存储空间，保证是否可以正常录像
     * 当存储空间足够录像：直接返回，可以继续录像
     * 当存储空间不足录像并且存储空间可以删除掉文件：循环删除文件，直到大于指定空间
     * 当存储空间不足录像并且没有可删除的文件：
     * 上报异常，返回
     *
     * @param recorderPath 录像路径，用于获取磁盘剩余容量
     * @param CsiphyNum 当前开启录像的设备
     * @param channel 当前开启录像的通道
     *
     * @return boolean true：可以录像，false 不可以录像
     *
     */
    public static boolean checkSpaceAndDelete(Context context, String recorderPath, int CsiphyNum, int channel){
        boolean ret = true;
        try{
            long capacity = StorageUtil.getDiskCapacity(recorderPath).getFree();
            // Deletion starts only below the getCapacityLeftInSdcard threshold, but continues
            // until free space exceeds that threshold plus getCapacityRemoveLimit. For example,
            // with a threshold of 500 MB, a limit of 200 MB and 400 MB free, rows are removed
            // until at least 700 MB is free, which avoids deleting again at the next recording.
            if (capacity < StorageUtil.getCapacityLeftInSdcard()){
                // Free space is queried again on every pass because each helper call removes one
                // recording.
                while (StorageUtil.getDiskCapacity(recorderPath).getFree() < StorageUtil.getCapacityLeftInSdcard() + StorageUtil.getCapacityRemoveLimit()){
                    String deleteRecorderPath = getRsqliteHelper(context).queryFirstRecorderPathAndDelete();
                    // A null result is treated as nothing left to delete, so the space-limit error
                    // is reported with the device and channel and recording is refused.
                    if (deleteRecorderPath == null){
                        QCarLog.e(QCarLog.LOG_MODULE_RECORDER, TAG, " 内存卡满，录像不能启动");
                        QCarError.OnErrorCB iError = QCarCamera.getOnErrorCB();
                        if (iError != null){
                            iError.onError(QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY, QCarError.QCAR_ERROR_CODE_SPACELIMIT,
                                    QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_SPACELIMIT).getBytes(), CsiphyNum, channel);
                        }
                        ret = false;
                        return ret;
                    }else {
                        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, TAG, " delete path = "+deleteRecorderPath+" left capacity = "+StorageUtil.getDiskCapacity(recorderPath).getFree());
                    }

                }
            }else {
                ret = true;
            }

        }catch (IllegalArgumentException | NullPointerException e){
            e.printStackTrace();

            QCarError.OnErrorCB iError = QCarCamera.getOnErrorCB();
            if (iError != null){
                iError.onError(QCarError.QCAR_ERROR_TYPE_AIS_ACTIVITY, QCarError.QCAR_ERROR_CODE_RECODER_PATH_INVALID,
                        QCarError.getErrTextByCode(QCarError.QCAR_ERROR_CODE_RECODER_PATH_INVALID).getBytes(), -1, -1);
            }

            ret = false;
        }
        return ret;
    }

    /**
     * 得到视频路径，在视频临时文件夹内，根据录像类型，拼接录像的名字
     *
     * @param fileType  录像类型，
     * MEDIA_VIDEO_TYPE_MIAN_STRAM 主码流录像，
     * MEDIA_VIDEO_TYPE_MERGE_STREAM  合成码流录像，
     * MEDIA_VIDEO_TYPE_SUB_STREAM  辅码流录像，
     * MEDIA_VIDEO_TYPE_COLLISION_STREAM  碰撞录像
     * @param encParam 编码参数（设备、通道、编码类型、输出格式）
     *
     * @return 含录像路径的 PathUtil；errorNo -1：无存储路径，-2：存储空间不足
     */
    public static PathUtil getVideoPath(Context context, int fileType, QCarEncParam.EncVideoParam encParam){
        // Starts with a null path and errorNo 0; each failure sets only errorNo, so the path is
        // non-null only on success.
        PathUtil pathUtil = new PathUtil(null, 0);

        String recorderPath;

        if ((recorderPath = StorageUtil.getStoragePath(context, true)) == null){
            pathUtil.errorNo = -1;
            return pathUtil;
        }

        String updatePath;
        if (fileType == MEDIA_VIDEO_TYPE_MERGE_STREAM){
            // Merged streams get their own subfolder, and every video starts under a "temp" folder
            // until updateVideoPath moves it out.
            recorderPath += "/merge";
        }

        // Space is later checked against this temp folder, so it must exist before
        // checkSpaceAndDelete queries its disk capacity.
        recorderPath += "/temp";
        int csiphyNum = encParam.getCsiphyNum();
        int channel = encParam.getChannel();
        File dir = new File(recorderPath);

        if (!dir.exists()) {
            boolean mkdirs = dir.mkdirs();
            QCarLog.i(QCarLog.LOG_MODULE_COLLISION, TAG, "create temp video path：" + dir + " ret = " + mkdirs);
        }

        if (fileType == MEDIA_VIDEO_TYPE_MIAN_STRAM){
            // The names follow main_<device>_<channel>_<stamp><suffix>. The merge name leaves out
            // the channel, and sub streams use the raw-stream suffix (type 1) instead of the muxer
            // suffix.
            updatePath = recorderPath + "/main_"+csiphyNum+"_" + channel +  "_" + stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 0, encParam.getStreamOutputFormat());
        }else if (fileType == MEDIA_VIDEO_TYPE_MERGE_STREAM){
            updatePath = recorderPath + "/merge_"+csiphyNum+"_" + stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 0, encParam.getStreamOutputFormat());
        }else if (fileType == MEDIA_VIDEO_TYPE_COLLISION_STREAM){
            updatePath = recorderPath + "/collision_"+csiphyNum+"_" + channel + "_" + stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 0, encParam.getStreamOutputFormat());
        }else if (fileType == MEDIA_VIDEO_TYPE_SUB_STREAM){
            updatePath = recorderPath + "/child_"+csiphyNum+"_" + channel + "_" +stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 1, encParam.getStreamOutputFormat());
        }else {
            // An unknown fileType falls back to this fixed path, which still goes through the
            // space check and the database insert below.
            updatePath = "/sdcard/DCIM/err.stream";
        }

        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, TAG, " getVideoPath path = "+ updatePath);
        // The row is inserted only after room is made, recording the temp path with the current
        // time; updateVideoPath later replaces that path.
        if (!checkSpaceAndDelete(context, recorderPath, csiphyNum, channel)){
            pathUtil.errorNo = -2;
            return pathUtil;
        }else {
            getRsqliteHelper(context).insertRecorder(updatePath, new Date().getTime());
        }
        pathUtil.path = updatePath;
        return pathUtil;
    }


    /**
     * 去掉路径中的临时目录，重命名文件，
     * 成功后更新数据库对应的path
     *
     * @return 0：成功或无需更新，-1：重命名失败
     */
    public static int updateVideoPath(Context context, String recorderPath){
        int ret = -1;
        int maxTimes = 3;
        // When removeTempInPath leaves the path unchanged, the method returns 0 without renaming
        // and without touching the database.
        String updatePath = StorageUtil.removeTempInPath(recorderPath);

        if (updatePath.equals(recorderPath)){
            return 0;
        }

        File fsrc = new File(recorderPath);
        // Up to three rename attempts are made, 10 ms apart, to ride out a file that is still
        // busy; after three failures -1 is returned.
        for (int i = 0; i < maxTimes; i++){
            if (fsrc.renameTo(new File(updatePath))){
                ret = 0;
                break;
            }else {
                QCarLog.e(QCarLog.LOG_MODULE_RECORDER, TAG, "Rename file failed! old path = "+recorderPath+" update path = "+updatePath);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (ret != 0){
            return ret;
        }
        // The database row is rewritten only after a successful rename, so the stored path always
        // matches an existing name.
        getRsqliteHelper(context).updateRecorderPath(recorderPath, updatePath);

        return ret;
    }


    //锁定视频文件路径
    public static PathUtil getLockVideoPath(Context context, int fileType, QCarEncParam.EncVideoParam encParam){
        PathUtil pathUtil = new PathUtil(null, 0);

        String recorderPath;

        if ((recorderPath = StorageUtil.getStoragePath(context, true)) == null){
            pathUtil.errorNo = -1;
            return pathUtil;
        }

        String updatePath;
        // Locked videos go straight into LockVideo with no temp folder, and unlike getVideoPath no
        // database row is inserted for them.
        recorderPath += "/LockVideo";
        if (fileType == MEDIA_VIDEO_TYPE_MERGE_STREAM){
            recorderPath += "/merge";
        }

        int csiphyNum = encParam.getCsiphyNum();
        int channel = encParam.getChannel();
        File dir = new File(recorderPath);
        if (!dir.exists()) {
            // If the folder cannot be created, a Toast is shown and the PathUtil is returned with
            // a null path but errorNo still 0, so callers must check the path as well as errorNo.
            if (!dir.mkdirs()) {
                Toast.makeText(context, "Failed to make directory",Toast.LENGTH_LONG).show();
                QCarLog.e(QCarLog.LOG_MODULE_RECORDER, TAG, "Failed to make directory");
                return pathUtil;
            }
        }

        if (fileType == MEDIA_VIDEO_TYPE_MIAN_STRAM){
            updatePath = recorderPath + "/main_"+csiphyNum+"_" + channel +  "_" + stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 0, encParam.getStreamOutputFormat());
        }else if (fileType == MEDIA_VIDEO_TYPE_MERGE_STREAM){
            updatePath = recorderPath + "/merge_"+csiphyNum+"_" + stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 0, encParam.getStreamOutputFormat());
        }else if (fileType == MEDIA_VIDEO_TYPE_COLLISION_STREAM){
            updatePath = recorderPath + "/collision_"+csiphyNum+"_" + channel + "_" + stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 0, encParam.getStreamOutputFormat());
        }else if (fileType == MEDIA_VIDEO_TYPE_SUB_STREAM){
            updatePath = recorderPath + "/child_"+csiphyNum+"_" + channel + "_" +stampToDate(System.currentTimeMillis()) + getSuffixName(encParam.getEncoderMineType(), 1, encParam.getStreamOutputFormat());
        }else {
            updatePath = "/sdcard/DCIM/err.stream";
        }

        QCarLog.i(QCarLog.LOG_MODULE_RECORDER, TAG, " getLockVideoPath path = "+ updatePath);
        if (!checkSpaceAndDelete(context, recorderPath, csiphyNum, channel)){
            pathUtil.errorNo = -2;
            return pathUtil;
        }
        pathUtil.path = updatePath;
        return pathUtil;
    }

    /**
     * Returns null when there is no storage root. No space check is made and no database row is
     * written for pictures.
     */
    public static String getPicturePath(Context context, int fileType, int csiphyNum, int channel){
        String recorderPath = "";
        String updatePath = null;
        if ((recorderPath = StorageUtil.getStoragePath(context, true)) == null){
            QCarLog.w(QCarLog.LOG_MODULE_TAK_PIC, TAG, " getPicturePath: sd/usb is out could not got storage root path");
            return updatePath;
        }

        recorderPath += "/Pic";
        File dir = new File(recorderPath);

        if (!dir.exists()) {
            // mkdir creates only the last level, so this relies on the storage root already
            // existing.
            dir.mkdir();
            QCarLog.i(QCarLog.LOG_MODULE_TAK_PIC, TAG, "创建文件夹路径为：" + dir);
        }

        if (fileType == MEDIA_VIDEO_TYPE_PICTURE_JPEG){
            updatePath = recorderPath + "/pic_"+csiphyNum+"_" + channel + "_" + stampToDate(System.currentTimeMillis()) + ".jpeg";
        }else {
            // Any fileType other than MEDIA_VIDEO_TYPE_PICTURE_JPEG gets this fixed fallback path.
            updatePath = "/sdcard/DCIM/err.stream";
        }

        QCarLog.i(QCarLog.LOG_MODULE_TAK_PIC, TAG, " getPicturePath path = "+ updatePath);
        return updatePath;
    }



    /**
     * 将扫描到的音视频文件写入数据库
     */
    public static void scanDirectoryAndInsert(Context context){
        // Sets the helper's scan flag before writing rows. The list is inserted as it is, so it
        // should be filled by scanDirectoryAndInsertRealize first.
        RecorderSQLiteOpenHelper helper = getRsqliteHelper(context);
        helper.setScanDirectory(true);

        DatabaseManager databaseManager = DatabaseManager.getInstance(helper);
        SQLiteDatabase db = databaseManager.acquireWritableDatabase();

        for (File file : storageFiles){
            ContentValues values = new ContentValues();
            values.put("recorderPath", file.getAbsolutePath());
            // Each file's last-modified time is stored as insertTime, so scanned rows carry the
            // file's own age rather than the scan time.
            values.put("insertTime", file.lastModified());
            db.insert("recorder", null, values);
        }

        // Pairs with acquireWritableDatabase above, getting the manager for the same helper to
        // release the database it handed out.
        DatabaseManager.getInstance(helper).release();

    }

    public static void forceUpdateScanDirectory(Context context){
        RecorderSQLiteOpenHelper helper = getRsqliteHelper(context);
        // The table is emptied before the storage check, so when no storage is present the method
        // returns with the table left empty.
        helper.truncateTable("recorder");//force update need to clear table

        String recorderPath = "";
        if ((recorderPath = StorageUtil.getStoragePath(context, true)) == null){
            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, TAG, " forceUpdateScanDirectory sd/usb is out, could not got storage path");
            return;
        }
        // Clearing first keeps rows from an earlier scan from being inserted twice after the
        // truncate.
        storageFiles.clear();
        StorageUtil.getStorageFilesSort(recorderPath, storageFiles);

        DatabaseManager databaseManager = DatabaseManager.getInstance(helper);
        SQLiteDatabase db = databaseManager.acquireWritableDatabase();

        for (File file : storageFiles){
            ContentValues values = new ContentValues();
            values.put("recorderPath", file.getAbsolutePath());
            values.put("insertTime", file.lastModified());
            db.insert("recorder", null, values);
        }

        DatabaseManager.getInstance(helper).release();
    }

    /**
     * 扫描指定盘符下的音视频文件
     */
    public static void scanDirectoryAndInsertRealize(Context context){
        String recorderPath = "";
        if ((recorderPath = StorageUtil.getStoragePath(context, true)) == null){
            QCarLog.i(QCarLog.LOG_MODULE_RECORDER, TAG, " scanDirectoryAndInsertRealize sd/usb is out, could not got storage path");
            return;
        }
        // Unlike forceUpdateScanDirectory, this does not clear storageFiles and writes nothing to
        // the database; scanDirectoryAndInsert does the insert.
        StorageUtil.getStorageFilesSort(recorderPath, storageFiles);

    }

}
