/*
 * Decodes and encodes the metadata record for one archive entry. Its layout depends on a format
 * version and on a bit mask of the fields present. The reading constructor takes fields from a
 * ByteInput in a fixed order, each only when its flag bit is set and the version supports it.
 * write emits the same order, with the flags first masked to what that version can carry. Times
 * are held in milliseconds but stored as seconds scaled by the shared millisPerSecond, and the
 * directory and symlink booleans are derived only while reading.
 */
package CaltaRia;

/**
 * This class holds information about an entry in an archive.
 */
public class ArchiveEntry implements Cloneable {
    
    /**
     * Shared by every entry and by both read and write. The serialized times are seconds, so this
     * value rescales every time: a stored 90 becomes 90000 in mtime.
     */
    public static long millisPerSecond = 1000;
    
    /**
     * Bit mask telling which optional fields are present in the serialized entry.
     */
    int flags;
    
    /**
     * Type bits of the entry; 2 marks a directory, 3 a symlink.
     */
    int extraFlags;
    
    /**
     * Set only in the reading constructor, from extraFlags for version 4 and later or from mode
     * before that; no setter or write call updates them.
     */
    boolean directory;
    boolean symlink;
    
    /**
     * A long that contains the checksum of the file.
     */
    long crc;
    
    /**
     * A long that contains the size of the data section for a given file.
     */
    long dataSize;
    
    /**
     * Hold numeric ids as decimal text for versions below 4, and free-form names from version 4
     * on.
     */
    String owner;
    String group;
    
    int mode;
    
    /**
     * Times are kept in milliseconds in memory; each matching Extra int is carried unscaled and
     * only when flag 0x100 is set.
     */
    long mtime;
    int mtimeExtra;
    
    long atime;
    int atimeExtra;
    
    long ctime;
    
    int ctimeExtra;
    
    String comment;
    
    /**
     * devMinor is serialized only from version 6, so for version 5 it stays 0.
     */
    int devMajor; int devMinor;
    
    /**
     * Read and written as a short.
     */
    int extAttrs;
    String linkTarget;
    int extraInt;
    String extraText;
    
    
    
    /**
     * With no flags set, write emits only the flag word, plus extraFlags for version 4 and later.
     * The low bits of extraFlags 1 match neither the directory pattern (2) nor the symlink pattern
     * (3).
     */
    ArchiveEntry() {
        
        flags = 0;
        extraFlags = 1;
        
        directory = false;
        symlink = false;
        
        crc = 0;
        dataSize = 0;
        
        owner = "";
        group = "";
        
        mode = 0;
        mtime = 0; atime = 0; ctime = 0;
        mtimeExtra = 0; atimeExtra = 0; ctimeExtra = 0;
        comment = ""; linkTarget = ""; extraText = "";
        devMajor = 0; devMinor = 0; extAttrs = 0; extraInt = 0;
        
    }
    
    
    /**
     * Reading must follow exactly the order write uses, because each field is consumed only if its
     * flag is set; any reordering would shift every later field. Fields whose flag is clear keep
     * Java defaults (0 or null), not the empty strings set by the no-argument constructor.
     */
    ArchiveEntry(ByteInput is, int version) {
        
        this.flags = is.readInt();
        
        if(version >= 4) {
            
            extraFlags = is.readShort();
            
            // For example, extraFlags 0x0E has low bits 2, so the entry is a directory; 0x07 has
            // low bits 3, so it is a symlink.
            directory = (extraFlags & 3) == 2;
            symlink   = (extraFlags & 3) == 3;
            
        }
        
        if((flags & 1) == 1) {
            crc = is.readLong();
        }
        
        // The data size exists only from version 6. It is read here, but write never emits it,
        // because every write mask clears bit 0x0400.
        if(version >= 6 && (flags & 0x0400) == 0x0400) {
            dataSize = is.readLong();
        }
        
        if(version < 4) {
            
            if((flags & 2) == 2) {
                
                // Before version 4, owner and group are numeric ids turned into decimal strings,
                // so 1000 becomes "1000".
                owner = "" + is.readInt();
                group = "" + is.readInt();
                
            }
            
        } else {
            
            if((flags & 0x80) == 0x80) {
                
                owner = is.readString();
                group = is.readString();
                
            }
            
        }
        
        if((flags & 4) == 4) {
            
            mode = is.readInt();
            
            if(version < 4) {
                // Before version 4 the type comes from mode bits: 0x4000 set means directory, and
                // both 0xA000 bits set means symlink. So mode 0xA1FF is a symlink and not a
                // directory, since 0xA1FF & 0x4000 is 0.
                directory = (mode & 0x4000) == 0x4000;
                symlink   = (mode & 0xA000) == 0xA000;
            }
            
        }
        
        if(version < 4) {
            
            if((flags & 8) == 8) {
                
                // Up to version 3, mtime and ctime are stored together under one flag as 32-bit
                // second counts. Each int is widened to long before scaling, so 90 becomes 90000
                // without overflow.
                mtime = is.readInt() * millisPerSecond;
                ctime = is.readInt() * millisPerSecond;
                
            }
            
        } else {
            
            if((flags & 8) == 8) {
                
                // From version 4, each time has its own flag and a 64-bit second count.
                mtime = is.readLong() * millisPerSecond;
                
                if((flags & 0x100) == 0x100) {
                    mtimeExtra = is.readInt();
                }
                
            }
            
            if((flags & 16) == 16) {
                
                atime = is.readLong() * millisPerSecond;
                
                if((flags & 0x100) == 0x100) {
                    atimeExtra = is.readInt();
                }
                
            }
            
            if((flags & 32) == 32) {
                
                ctime = is.readLong() * millisPerSecond;
                
                if((flags & 0x100) == 0x100) {
                    // This value is kept in ctimeExtra so that write can store it again.
                    ctimeExtra = is.readInt();
                }
                
            }
            
            // read and skipped
            if((flags & 0x8000) == 32768) {
                
                // Consumed so the fields after it stay aligned; the value and its optional extra
                // int are discarded.
                is.readLong();
                
                if((flags & 0x100) == 0x100) {
                    is.readInt();
                }
                
            }
            
        }
        
        if(version >= 4) {
            if((flags & 0x40) == 0x40) {
                comment = is.readString();
            }
        }
        
        if(version >= 5) {
            
            if((flags & 0x200) == 0x200) {
                
                devMajor = is.readInt();
                
                if(version >= 6) {
                    devMinor = is.readInt();
                }
                
            }
            
        }
        
        
        if(version >= 6) {
            
            if((flags & 0x800) == 0x800) {
                extAttrs = is.readShort();
            }
            
            if((flags & 0x1000) == 0x1000) {
                linkTarget = is.readString();
            }
            
            if((flags & 0x2000) == 0x2000) {
                extraInt = is.readInt();
            }
            
            if((flags & 0x4000) == 0x4000) {
                extraText = is.readString();
            }
            
        }
        
        // string pairs that are read and skipped
        if((flags & 0x80000000) == 0x80000000) {
            
            // Each pair is two strings; a count of zero or less reads nothing more.
            final int count = is.readInt(); int index = 0;
            
            while(index < count) {
                is.readString(); is.readString();
                index++;
            }
            
        }
        
    }
    
    
    /**
     * Writes the layout the reading constructor expects for the given version. The flags are
     * masked first so that no bit is set that this version cannot carry. For example, flags 0x4C
     * at version 3 become 0x0C, which writes mode and times but not the comment. From then on, the
     * masked writeFlags decide each field, not the stored flags.
     */
    public void write(ByteInput out, int version) {
        
        int writeFlags;
        
        if(version >= 6) {
            // This mask clears bits 0x2, 0x0400, 0x8000 and 0x80000000. So from version 6, owner
            // ids, data size and the fields the reader skips are never written.
            writeFlags = flags & 0x7BFD;
        } else
        if(version >= 5) {
            writeFlags = flags & 0x03FD;
        } else
        if(version >= 4) {
            writeFlags = flags & 0x01FD;
        } else {
            // Up to version 3, only the crc, owner-id, mode and time bits (0x1, 0x2, 0x4, 0x8) are
            // kept, so named owners at 0x80 are dropped.
            writeFlags = flags & 0x000F;
        }
        
        out.writeInt(writeFlags);
        
        // Written as stored. For version 4 and later, the serialized entry type therefore comes
        // from extraFlags, not from the directory and symlink booleans.
        if(version >= 4) {
            out.writeShort(extraFlags);
        }
        
        if((writeFlags & 1) == 1) {
            out.writeLong(crc);
        }
        
        if(version < 4) {
            
            if((writeFlags & 2) == 2) {
                
                // Empty names are replaced with "0" in the fields themselves, so this call also
                // changes what getOwner and getGroup return. A non-numeric name such as "root" is
                // written as 0 and left unchanged in the field.
                if(owner.length() == 0) owner = "0";
                if(group.length() == 0) group = "0";
                
                try {
                    out.writeInt(Integer.parseInt(owner));
                } catch(Exception ex) { out.writeInt(0); }
                
                try {
                    out.writeInt(Integer.parseInt(group));
                } catch(Exception ex) { out.writeInt(0); }
                
            }
            
        } else {
            
            if((writeFlags & 0x80) == 0x80) {
                
                out.writeString(owner);
                out.writeString(group);
                
            }
            
        }
        
        if((writeFlags & 4) == 4) {
            out.writeInt(mode);
        }
        
        if(version < 4) {
            
            if((writeFlags & 8) == 8) {
                
                // Division truncates sub-second milliseconds, so 90999 is written as 90 and reads
                // back as 90000.
                out.writeInt((int) (mtime / millisPerSecond));
                out.writeInt((int) (ctime / millisPerSecond));
                
            }
            
        } else {
            
            if((writeFlags & 8) == 8) {
                
                // Truncates the same way as the version 3 branch, but keeps a 64-bit second count.
                out.writeLong(mtime / millisPerSecond);
                
                // Each extra int follows only its own time and only when 0x100 is set, matching
                // the reader's order.
                if((writeFlags & 0x100) == 0x100) {
                    out.writeInt(mtimeExtra);
                }
                
            }
            
            if((writeFlags & 16) == 16) {
                
                out.writeLong(atime / millisPerSecond);
                
                if((writeFlags & 0x100) == 0x100) {
                    out.writeInt(atimeExtra);
                }
                
            }
            
            if((writeFlags & 32) == 32) {
                
                out.writeLong(ctime / millisPerSecond);
                
                if((writeFlags & 0x100) == 0x100) {
                    out.writeInt(ctimeExtra);
                }
                
            }
            
        }
        
        if(version >= 4) {
            if((writeFlags & 0x40) == 0x40) {
                out.writeString(comment);
            }
        }
        
        if(version >= 5) {
            
            if((writeFlags & 0x200) == 0x200) {
                
                out.writeInt(devMajor);
                
                // devMinor follows devMajor under the same flag only from version 6, mirroring the
                // reader.
                if(version >= 6) {
                    out.writeInt(devMinor);
                }
                
            }
            
        }
        
        
        if(version >= 6) {
            
            if((writeFlags & 0x800) == 0x800) {
                out.writeShort(extAttrs);
            }
            
            if((writeFlags & 0x1000) == 0x1000) {
                out.writeString(linkTarget);
            }
            
            if((writeFlags & 0x2000) == 0x2000) {
                out.writeInt(extraInt);
            }
            
            if((writeFlags & 0x4000) == 0x4000) {
                out.writeString(extraText);
            }
            
        }
        
    }
    
    
    
    
    /**
     * The integer that holds bitmask data relevant to an entry in the archive.
     * @return An integer with bit data.
     */
    public int getFlags() {
        return flags;
    }
    
    /**
     * Reset the flags of this entry to a new integer.
     * @param newFlags An integer with the desired flag data.
     */
    public void setFlags(int newFlags) {
        // Replaces all bits at once. write still masks them by version, so a bit that version
        // cannot carry has no effect on output.
        flags = newFlags;
    }
    
    /**
     * Return the modification time of the entry.
     * @return long value of modification time.
     */
    public long getMtime() {
        return mtime;
    }
    
    /**
     * Set the modification time of an entry.
     * @param newMtime the new modification time.
     */
    public void setMtime(long newMtime) {
        // Expected in milliseconds, since write divides by millisPerSecond.
        mtime = newMtime;
    }
    
    public int getMtimeExtra() {
        return mtimeExtra;
    }
    
    public void setMtimeExtra(int newMtimeExtra) {
        mtimeExtra = newMtimeExtra;
    }
    
    public String getComment() {
        return comment;
    }
    
    public void setComment(String newComment) {
        comment = newComment;
    }
    
    public long getDataSize() {
        return dataSize;
    }
    
    public int getDevMajor() {
        return devMajor;
    }
    
    public int getDevMinor() {
        return devMinor;
    }
    
    public long getAtime() {
        return atime;
    }
    
    public void setAtime(long newAtime) {
        atime = newAtime;
    }
    
    public int getAtimeExtra() {
        return atimeExtra;
    }
    
    public void setAtimeExtra(int newAtimeExtra) {
        atimeExtra = newAtimeExtra;
    }
    
    public long getCrc() {
        return crc;
    }
    
    public int getExtraFlags() {
        return extraFlags;
    }
    
    public void setExtraFlags(int newExtraFlags) {
        // Does not recompute isDirectory or isSymlink, which keep the values found when the entry
        // was read.
        extraFlags = newExtraFlags;
    }
    
    public String getGroup() {
        return group;
    }
    
    public void setGroup(String newGroup) {
        group = newGroup;
    }
    
    public boolean isDirectory() {
        return directory;
    }
    
    public boolean isSymlink() {
        return symlink;
    }
    
    public int getExtraInt() {
        return extraInt;
    }
    
    public String getExtraText() {
        return extraText;
    }
    
    public String getLinkTarget() {
        return linkTarget;
    }
    
    public void setLinkTarget(String newLinkTarget) {
        linkTarget = newLinkTarget;
    }
    
    public long getCtime() {
        return ctime;
    }
    
    public void setCtime(long newCtime) {
        ctime = newCtime;
    }
    
    public int getCtimeExtra() {
        return ctimeExtra;
    }
    
    public void setCtimeExtra(int newCtimeExtra) {
        ctimeExtra = newCtimeExtra;
    }
    
    public String getOwner() {
        return owner;
    }
    
    public void setOwner(String newOwner) {
        owner = newOwner;
    }
    
    public int getMode() {
        return mode;
    }
    
    public void setMode(int newMode) {
        mode = newMode;
    }
    
    /**
     * Get the mode bitmask of the entry as an octal string.
     * @return A string of octal representing the mode.
     */
    public String getOctalMode() {
        // For example, mode 493 gives "755". Type bits are included, so a pre-version-4 directory
        // mode of 0x41ED gives "40755".
        return Integer.toOctalString(mode);
    }
    
    public void setOctalMode(String newOctalMode) {
        
        if(ByteArrays.isEmpty(newOctalMode)) {
            mode = 0;
        } else {
            // Parses in base 8, so "755" sets mode to 493. Digits 8 or 9, or any other text, make
            // parseInt throw NumberFormatException and leave mode unchanged.
            mode = Integer.parseInt(newOctalMode, 8);
        }
        
    }
    
    public int getExtAttrs() {
        return extAttrs;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies each field, so the copy shares the same String instances. Strings
        // are immutable, so a setter on one copy does not affect the other.
        return super.clone();
    }
    
}
