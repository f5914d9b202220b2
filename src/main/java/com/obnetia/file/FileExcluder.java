package com.obnetia.file;

/**
 * FileExcluder describes classes which have the ability
 * to "exclude" certain filenames
 *
 * <p>Title: Six Degrees</p>
 * 
 * <p>Class: FileExcluder</p>
 * 
 * <p>Description: Certain files are excluded</p>
 */
public interface 
FileExcluder
{
    /**
     * Returns if the file should be excluded
     * 
     * @param name the name of the file to check to see if it is excluded
     * @return if this filename should be excluded
     */
    public boolean shouldExclude(String name);
}
