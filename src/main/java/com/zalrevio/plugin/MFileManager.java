/*
 * Exposes file-system actions to JavaScript: existence and type checks, directory creation, zip
 * and 7z packing and unpacking, creating, appending, reading, copying and deleting files, size and
 * MD5 lookups, and directory listings. Each public method carries an @Action name, resolves
 * incoming path strings through getAbsolutePath before building a java.io.File, and answers once
 * through success or error with a message wrapped by getErrJson. handleUnzip is the one action
 * that sends several replies: it validates the archive, checks every entry against the
 * destination, then reports start, per-entry percentage and finish. The actions share no mutable
 * state, so they can be called in any order.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MD5Utils;
import com.zalrevio.core.util.ZipUtils;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.plugin.sevenzip.SevenZipCommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFileManager extends BaseCordovaPlugin {

    /**
     * Codes returned by type: 0 for a directory and 1 for anything else that exists.
     */
    public static final int FLAG_DIRECTORY = 0;

    public static final int FLAG_FILE = 1;

    /**
     * Stage codes passed as the first argument of callback in handleUnzip, so the JavaScript side
     * can tell the start, progress and finish messages apart.
     */
    private final int CODE_START = 1;
    private final int CODE_PROGRESS = 2;
    private final int CODE_FINISH = 3;

    @Action("exists")
    public void exist(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // args[0] is the path; a missing argument makes getString throw a JSONException, which
        // leaves the method instead of producing an error reply.
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        // Replies true for directories as well as regular files.
        if (new File(path).exists()) {
            // 文件存在
            success(callbackContext, true);
        } else {
            success(callbackContext, false);
        }
    }

    @Action("type")
    public void type(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);

        final File file = new File(path);
        // A missing path is reported as an error rather than as a third flag value.
        if (file.exists()) {
            if (file.isDirectory()) {
                // 文件, 目录
                success(callbackContext, FLAG_DIRECTORY);
            } else {
                // 文件, 非目录
                success(callbackContext, FLAG_FILE);
            }
        } else {
            error(callbackContext, getErrJson("文件不存在"));
        }
    }

    @Action("mkdirs")
    public void mkdirs(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);
        
        File file = new File(path);

        // An existing path counts as success even when it is a regular file rather than a
        // directory.
        if (file.exists()) {
            success(callbackContext);
        } else {
            // mkdirs also creates any missing parent directories.
            if (file.mkdirs()) {
                success(callbackContext);
            } else {
                error(callbackContext, getErrJson("创建目录失败"));
            }
        }
    }

    @Action("zipFile")
    public void handleZip(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // args[0] is the archive to write and args[1] the array of inputs. The output path is read
        // outside the try, so a missing first argument throws, while failures from args[1] or
        // ZipUtils become an error reply.
        String absolutePath = FileUtils.getAbsolutePath(args.getString(0));
        try {
            JSONArray pathArray = args.getJSONArray(1);
            File[] files = new File[pathArray.length()];
            for (int i = 0; i < pathArray.length(); ++i) {
                String path = pathArray.getString(i);
                path = FileUtils.getAbsolutePath(path);

                files[i] = new File(path);
            }

            ZipUtils.zip(new File(absolutePath), files);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, getErrJson("压缩失败:" + e.getMessage()));
        }
    }


    @Action("unZipFile")
    public void handleUnzip(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String srcPath = FileManager.getAbsolutePath(args.getString(0));
        // After resolution the value is checked against empty text and the literal text "null",
        // which is how a JavaScript null can arrive through getString.
        if("null".equals(srcPath) || TextUtils.isEmpty(srcPath)){
            error(callbackContext, getErrJson("srcPath不能为空"));
            return;
        }

        final String destPath = FileManager.getAbsolutePath(args.getString(1));
        if("null".equals(destPath) || TextUtils.isEmpty(destPath)){
            error(callbackContext, getErrJson("destPath不能为空"));
            return;
        }

        try {
            ZipFile zipFile = new ZipFile(srcPath);
            // Entry names are decoded as UTF-8.
            zipFile.setFileNameCharset("utf-8");
            if (!zipFile.isValidZipFile()) {
                error(callbackContext, getErrJson("压缩文件不合法,可能被损坏."));
                return;
            }
            File destFile = new File(destPath);
            // mkdir creates only the last directory level, so the parent of destPath must already
            // exist.
            if (!destFile.exists()) {
                destFile.mkdir();
            }
            // This first pass checks every entry before anything is written, so one escaping entry
            // aborts the whole extraction; the IOException is caught below and reported as an
            // unzip failure.
            int fileCount = zipFile.getFileHeaders().size();
            for (int i = 0; i < fileCount; i++) {
                String entryName = ((FileHeader) zipFile.getFileHeaders().get(i)).getFileName();
                if (!isInsideDir(destFile, entryName)) {
                    throw new IOException("invalid entry: " + entryName);
                }
            }
            callback(CODE_START, callbackContext, true);
            for (int i = 0; i < fileCount; i++) {
                zipFile.extractFile((FileHeader) zipFile.getFileHeaders().get(i), destPath);
                // The percentage uses integer division: with 3 entries the replies carry 33, 66
                // and 100. An empty archive skips the loop, so no division by zero occurs.
                callback(CODE_PROGRESS, callbackContext, true, (i+1)*100/fileCount);
            }
            // Sent only after every entry has been extracted. Unlike the start and progress
            // replies, it passes false as the flag.
            callback(CODE_FINISH, callbackContext, false);
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext, getErrJson("解压失败:" + e.getMessage()));
        }
    }

    /**
     * Resolves both paths canonically, which removes "..", "." and symbolic links, then accepts
     * the entry only if it is the directory itself or lies below it. For dir /data/out, the entry
     * "../x" resolves to /data/x and is rejected.
     */
    private static boolean isInsideDir(File dir, String entryName) throws IOException {
        String base = dir.getCanonicalPath();
        String target = new File(dir, entryName).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/outside from matching the prefix
        // /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * 生成本地文件
     * @param args 参数列表
     * @param callbackContext 回调
     * @throws JSONException 参数异常
     */
    @Action("createFile")
    public void handleCreateFile(JSONArray args, CallbackContext callbackContext) throws JSONException{
        String path = FileUtils.getAbsolutePath(args.getString(0));

        if(TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path) || !(path.startsWith("file:///") || path.startsWith("/"))) {
            error(callbackContext, getErrJson("path路径不合法"));
            return;
        }
        File file = new File(path);
        // When args[1] is absent, the file is written with the text "##Empty".
        String fileContent = args.optString(1,"##Empty");
        try {
            FileUtils.generateFile(file,fileContent);
        } catch (IOException e) {
            L.e(TAG, "文件创建失败:", e);
            error(callbackContext, getErrJson("文件创建失败:" + e.getMessage()));
            return;
        }
        success(callbackContext);
    }

    /**
     * 删除本地文件
     * @param args 参数列表
     * @param callbackContext 回调
     * @throws JSONException 参数异常
     */
    @Action("deleteFile")
    public void handleDelete(JSONArray args,CallbackContext callbackContext) throws JSONException{
        String path = FileUtils.getAbsolutePath(args.getString(0));
        // The reply depends only on the boolean returned by FileUtils.deleteFile.
        if(FileUtils.deleteFile(new File(path))){
            success(callbackContext);
        }else{
            error(callbackContext,getErrJson("删除失败"));
        }
    }
    /**
     * 复制文件
     * @param args 参数列表
     * @param callbackContext 回调
     * @throws JSONException 参数异常
     */
    @Action("copyFile")
    public void handleCopyFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String src = FileUtils.getAbsolutePath(args.getString(0));
        String target = FileUtils.getAbsolutePath(args.getString(1));
        // args[2] is an optional move flag, false by default. The source is deleted only after a
        // successful copy, and the result of that delete is ignored.
        boolean isMove = args.optBoolean(2, false);

        try {
            if(FileUtils.copy(src, target)){
                if(isMove)
                    FileUtils.deleteFile(new File(src));
                success(callbackContext);
            }else{
                error(callbackContext,getErrJson("复制失败"));
            }
        } catch (IOException e) {
            L.e(TAG, "复制操作失败：", e);
            error(callbackContext,getErrJson("操作失败：" + e.getMessage()));
        }
    }

    @Action("getLength")
    public void getLength(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);

        File file = new File(path);
        if(file.exists()){
            // The length is sent as a decimal string rather than as a number.
            callbackContext.success(file.length()+"");
        }else
            callbackContext.error(getErrJson("file not exists"));
    }

    @Action("md5")
    public void getMD5(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);

        File file = new File(path);
        if(!file.exists()){
            callbackContext.error(getErrJson("file not exists"));
            return;
        }
        try {
            // The digest string is produced by MD5Utils from the resolved path.
            String base64md5 = MD5Utils.calculateBase64Md5(path);
            callbackContext.success(base64md5);
        } catch (IOException e) {
            L.e(TAG, "getMD5: ", e);
            callbackContext.error(getErrJson("getMD5:" + e.toString()));
        }
    }

    @Action("readFile")
    public void readFile(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        path = FileUtils.getAbsolutePath(path);

        File file = new File(path);
        if(!file.exists()){
            callbackContext.error(getErrJson("file not exists"));
            return;
        }

        try {
            FileInputStream fis = new FileInputStream(file);
            // Reads the whole file into memory in 1024-byte chunks before replying.
            byte[] buff = new byte[1024];
            int readLen = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((readLen = fis.read(buff)) != -1) {
                baos.write(buff, 0, readLen);
            }
            baos.close();
            fis.close();
            // The bytes are decoded with the platform default charset.
            String content = new String(baos.toByteArray());
            callbackContext.success(content);
        } catch (Exception e) {
            callbackContext.error(getErrJson("read fail:" + e.getMessage()));
        }
    }

    @Action("appendContent")
    public void appendContent(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String path = FileUtils.getAbsolutePath(args.getString(0));

        File file;

        // Applies the same path rules as handleCreateFile.
        if(TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path) || !(path.startsWith("file:///") || path.startsWith("/"))) {
            error(callbackContext, getErrJson("path路径不合法"));
            return;
        }

        String content = args.getString(1);

        // Empty content is rejected here, whereas handleCreateFile falls back to default text.
        if(TextUtils.isEmpty(content)){
            error(callbackContext, getErrJson("content不能为空"));
            return;
        }

        file = new File(path);

        try {
            // An existing file is appended to; otherwise a new file is created with the content.
            if(FileUtils.isExistFile(path)){
                // 初始化FileWriter，第二个参数表示是否以append的方式写文件，true则表示以append方式写文件
                FileWriter writer = new FileWriter(file, true);
                // The content is copied from a StringReader into the appending FileWriter through
                // a 1024-character buffer.
                char[] cbuff = new char[1024];
                int len = 0;
                StringReader stringReader = new StringReader(content);
                while ((len = stringReader.read(cbuff)) != -1){
                    writer.write(cbuff, 0, len);
                }
                writer.flush();
                writer.close();
                stringReader.close();
                success(callbackContext);
            }else{
                FileUtils.generateFile(file, content);
                success(callbackContext);
            }
        } catch (IOException e) {
            error(callbackContext,getErrJson("appendwrite fail:" + e.getMessage()));
            return;
        }
    }

    @Action("lzmaFile")
    public void lzmaFile(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String outputPath = FileUtils.getAbsolutePath(args.getString(0));
        try {
            JSONArray inputPathArray = args.getJSONArray(1);
            // SevenZipCommand takes plain path strings, not File objects.
            String[] inputFiles = new String[inputPathArray.length()];
            for (int i = 0; i < inputPathArray.length(); ++i) {
                String path = inputPathArray.getString(i);
                path = FileUtils.getAbsolutePath(path);

                inputFiles[i] = path;
            }

            SevenZipCommand.compress(outputPath, inputFiles);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, getErrJson("7z压缩失败:" + e.getMessage()));
        }
    }

    @Action("unLzmaFile")
    public void unLzmaFile(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String inputFileName = FileUtils.getAbsolutePath(args.getString(0));
        try {
            // The output directory is read inside the try, so a missing second argument is
            // reported as an unzip failure.
            String outputDir = FileUtils.getAbsolutePath(args.getString(1));
            SevenZipCommand.deCompress(inputFileName, outputDir);
            success(callbackContext);
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext, getErrJson("解压失败:" + e.getMessage()));
        }
    }

    @Action("contentsOfDirectory")
    public void contentsOfDirectory(JSONArray args, CallbackContext callbackContext) throws Exception{
        String path = args.getString(0);
        // The raw argument is checked before path resolution.
        if(TextUtils.isEmpty(path))
        {
            error(callbackContext, getErrJson("缺少必要的参数 path"));
            return;
        }

        File file = new File(FileUtils.getAbsolutePath(path));
        if(!file.exists())
        {
            error(callbackContext,getErrJson("指定的文件夹路径不存在"));
            return;
        }
        if(!file.isDirectory())
        {
            error(callbackContext,getErrJson("无效的文件夹路径"));
            return;
        }
        JSONArray pathStringArray = new JSONArray();
        // listFiles returns null if the directory cannot be read; that case and an empty directory
        // both reply with an empty array.
        File[] files = file.listFiles();

        //过滤空目录
        if(files != null && files.length > 0){
            for(File f:files){
                pathStringArray.put(fileFormaterForJson(f));
            }
        }

        success(callbackContext, pathStringArray);
    }

    /**
     * Builds one listing entry. lastModified is in milliseconds since the epoch, and length comes
     * from FileUtils.getDirOrFileSize, so it applies to directories as well as files.
     */
    private JSONObject fileFormaterForJson(File file) throws JSONException {
        JSONObject fileObj = new JSONObject();
        fileObj.put("path",file.getAbsolutePath());
        fileObj.put("name",file.getName());
        fileObj.put("isFile",file.isFile());
        fileObj.put("isHidden",file.isHidden());
        fileObj.put("isDirectory",file.isDirectory());
        fileObj.put("lastModified", file.lastModified());
        fileObj.put("length", FileUtils.getDirOrFileSize(file));
        return fileObj;
    }
}
