/*
 * Removes a directory tree. deleteDirectoryContents walks the children recursively, deleting files
 * and emptying each subfolder before deleting it. deleteFile empties a folder that way and then
 * deletes the folder itself.
 */
package com.zenverex.ota.util;

import java.io.File;

public class FileUtils {
    /** 
    * 删除指定文件夹及其下所有文件 
    * @param path 文件夹完整绝对路径 
    */  
    public static void deleteFile(String path) {  
        // A plain file path also works here: the contents pass finds no directory and does
        // nothing, and the delete below removes the file.
        try {  
            //保证循环删除指定文件夹下内容，不删除文件夹本身
            FileUtils.deleteDirectoryContents(path);
            //删除文件
            String filePath = path.toString();  
            File delFile = new File(filePath);  
            delFile.delete();  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
    }
    
    /** 
    * 删除指定文件夹下所有文件，不删除文件夹本身
    * 
    * @param path 文件夹完整绝对路径
    * @return 是否删除了子文件夹
    */
    public static   boolean   deleteDirectoryContents(String path)   { 
        boolean flag = false;
        File dir = new File(path); 
        
        // A missing path or a plain file leaves everything untouched and returns false.
        if(dir.exists()&&dir.isDirectory()){
            //获得文件夹中的子文件及子文件夹列表
            String[] tmp=dir.list(); 
            //循环列表，依序删除子文件和文件夹
            for(int i=0;i<tmp.length;i++){
                File temp=null;
                if(path.endsWith(File.separator)){
                    temp=new File(path+tmp[i]);
                }else{
                    temp=new File(path+File.separator+tmp[i]);
                }
                if(temp.isFile()){
                    temp.delete();
                }
                // File.delete removes only empty directories, so the subfolder is emptied before
                // it is deleted.
                if(temp.isDirectory()){
                    deleteDirectoryContents(path+"/"+tmp[i]);//先删子文件夹里面的文件 
                    deleteFile(path+"/"+tmp[i]);//再删子文件夹
                    flag=true;
                }
            }
        }
        return   flag;   
    }   
}
