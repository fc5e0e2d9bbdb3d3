/*
 * Decides whether a File, or a directory-plus-name pair, is accepted: directories follow one flag,
 * and other files are matched by lower-cased extension against a list, with a default answer used
 * only while that list is empty.
 */
package com.calderen.io.filter;

import com.calderen.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Generic class to filter out files
 */
public class GenericFileFilter
implements
    FileFilter,
    FilenameFilter
{
    private ArrayList fileTypeList = new ArrayList();
    private boolean defaultAccept = true;
    private boolean acceptDirectories = true;
    
    public GenericFileFilter()
    {
    }
    
    public GenericFileFilter(String fileType)
    {
        addFileType(fileType);
    }
    
    public GenericFileFilter(ArrayList fileTypeList)
    {
        // The caller's list is kept, not copied, and its entries are compared as given, so they
        // should already be lower case with no leading dot to match.
        this.fileTypeList = fileTypeList;
    }
    
    public void addFileType(String extension)
    {
        // An empty string throws here; '.TXT' is stored as 'txt'.
        if (extension.charAt(0) == '.')
        {
            extension = extension.substring(1);
        }
        fileTypeList.add(extension.toLowerCase());
    }
    
    public void setAcceptDirectories(boolean acceptDirectory)
    {
        acceptDirectories = acceptDirectory;
    }
    
    public void setAcceptByDefault(boolean defaultAccept)
    {
        this.defaultAccept = defaultAccept;
    }
        
    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            return acceptDirectories;
        }
        
        String extension = FileUtil.getFileExtension(f).toLowerCase();
        // A non-empty list ignores defaultAccept entirely.
        if (fileTypeList.size() == 0)
        {
            return defaultAccept;
        }
        return (fileTypeList.contains(extension));
    }
    
    public boolean accept(File dir, String name)
    {
        File f = new File(dir, name);
        return accept(f);
    }
}
