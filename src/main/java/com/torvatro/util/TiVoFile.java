/*
 * Parses a recording file's fixed header and its chain of metadata blocks when it is constructed,
 * decrypting encrypted blocks with the given MAK and the license block, and then answers questions
 * from that parsed state. The constructors call init, which reads the header and then calls
 * getMetadataBlocks on the same open RandomAccessFile, so the blocks are read from where the
 * header ended. getMetaData, isValid, isHighDefinition and copyVideoDataTo all rely on header and
 * mdBlocks having been filled in. Deleting the file also removes up to six index files that sit
 * beside it.
 */
package com.torvatro.util;

import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TiVoFile extends File
{
    /**
     * Fixed-size leading record: the constructor reads exactly 4+2+2+2+4+2 = 16 bytes, which
     * matches size, and checks the magic number only after all fields are read.
     */
    private class Header 
    {
        public static final int size = 16;
        public int magicNumber = 0;
        public short version = 0;
        public short flags = 0; 
        public short reserved = 0;
        public int videoOffset = 0;
        public short numberOfMetadataBlocks = 0;

        /**
         * Mask that isHighDefinition tests against flags.
         */
        private static final int HighDefinitionFlag = 16;

        public Header(DataInput dis) throws IOException, TiVoFileFormatException
        {
            magicNumber = dis.readInt();
            version = dis.readShort();
            flags = dis.readShort();
            reserved = dis.readShort();
            videoOffset = dis.readInt();
            numberOfMetadataBlocks = dis.readShort();
            
            if (magicNumber != 0x5469566F) // 'TiVo'
                throw new TiVoFileFormatException("Magic number mismatch");
        }

        public String toString()
        {
            return "           magic: 0x" + Integer.toString(magicNumber,16) + "\n" +
            "         version: " + version + "\n" +
            "           flags: " + Integer.toString(flags,2) + "\n" +
            "        reserved: " + reserved + "\n" +
            "       video off: " + videoOffset + "\n" +
            " metadata blocks: " + numberOfMetadataBlocks + "\n" ;

        }

    }
    private Header header;

    /**
     * One block in the chain after the header: a 12-byte block header (next-offset int, size int,
     * type short, flags short) followed by size bytes of payload.
     */
    private class MetadataBlock
    {
        private static final int HeaderSize = 12;

        private static final int EncryptedFlag = 1;

        private static final int PublicType = 1;
        private static final int PrivateType = 2;
        private static final int LicenseType = 3;

        /**
         * Absolute file position of the payload, which is passed to the decrypter along with the
         * bytes.
         */
        private long dataOffset;
        /**
         * Distance from this block's start to the next block's start, as implied by the skip at
         * the end of the constructor.
         */
        private int nextBlockOffset = 0;
        private int size = 0;
        private short type = 0;
        private short flags = 0; 
        public byte[] data;

        public MetadataBlock(DataInput dis, long myOffset) throws IOException
        {
            dataOffset = myOffset + HeaderSize;
            nextBlockOffset = dis.readInt();
            size = dis.readInt();
            type = dis.readShort();
            flags = dis.readShort();

            // Rejects a negative size, or one larger than the bytes left after the payload start,
            // before the array is allocated; the bound uses the enclosing file's length.
            if (size < 0 || size > length() - dataOffset)
                throw new TiVoFileFormatException("Metadata block size out of range");

            data = new byte[size];
            // After the 12 header bytes and the payload, the skip below leaves the reader
            // nextBlockOffset bytes past the block start; for example, nextBlockOffset 1024 and
            // size 1000 skips 12 bytes.
            dis.readFully(data);
            
            // make sure we're ready for the next block
            dis.skipBytes(nextBlockOffset-HeaderSize-size);
        }

        public long getDataOffset()
        {
            return dataOffset;
        }

        /**
         * Shows at most the first 64 payload bytes, decoded with the platform default charset.
         */
        public String toString()
        {
            return "    offset: " + nextBlockOffset + "\n" +
            "      size: " + size + "\n" +
            "      type: " + type + "\n" +
            "     flags: " + Integer.toString(flags,2) + "\n" +
            "      data: " + new String(data,0,Math.min(64,data.length)) + "\n" ;
        }

        public boolean isEncrypted()
        {
            // Bit 0 of flags marks an encrypted payload.
            return (flags & EncryptedFlag) == EncryptedFlag;
        }

        public boolean isLicenseBlock()
        {
            return (type == LicenseType);
        }

        public boolean isPublicBlock()
        {
            return (type == PublicType);
        }

        public boolean isPrivateBlock()
        {
            return (type == PrivateType);
        }
    }
    private MetadataBlock[] mdBlocks;

    /**
     * Returns the payload of the first private block in file order, or throws if there is none,
     * which also makes getMetaData fail.
     */
    private byte[] getPrivateMetaDataXML() throws Exception
    {
        for (int i=0; i < header.numberOfMetadataBlocks; i++)
        {
            if (mdBlocks[i].isPrivateBlock())
            {
                return mdBlocks[i].data;
            }
        }

        throw new Exception("Couldn't find any private metadata in " + toString());
    }

    /**
     * The same search for the first public block; it returns the block's own array.
     */
    public byte[] getPublicMetaDataXML() throws Exception
    {
        for (int i=0; i < header.numberOfMetadataBlocks; i++)
        {
            if (mdBlocks[i].isPublicBlock())
            {
                return mdBlocks[i].data;
            }
        }

        throw new Exception("Couldn't find any metadata in " + toString());
    }

    /**
     * Needs both a public and a private block; if either is missing, the lookup throws before
     * MetaData is built.
     */
    public MetaData getMetaData() throws Exception
    {
        return new MetaData(getPublicMetaDataXML(),getPrivateMetaDataXML(),length());
    }

    /**
     * Arguments are the MAK first, then the recording path, then an optional output path that
     * receives the bytes from videoOffset onward; the constructor takes the first two in the
     * opposite order.
     */
    public static void main(String[] args)
    {
        if (args.length < 2)
        {
            System.err.println("usage: java TiVoFile MAK filename");
            return;
        }
        try 
        {
            TiVoFile tf = new TiVoFile(args[1],args[0]);
            System.out.println(tf.header);
            for (int i=0; i < tf.header.numberOfMetadataBlocks; i++)
            {
                System.out.println("  Metadata Block " + i);
                System.out.println(tf.mdBlocks[i]);
            }

            if (args.length > 2) tf.copyVideoDataTo(args[2]);
        }
        catch (Exception e)
        { e.printStackTrace(); }
    }


    /**
     * Reads nmd blocks back to back from the current file pointer, so it must run right after the
     * header has been read.
     */
    public MetadataBlock[] getMetadataBlocks(int nmd, RandomAccessFile dis, String mak) throws IOException
    {
        if (nmd < 0)
            throw new TiVoFileFormatException("Invalid number of metadata blocks");

        MetadataBlock[] mdb = new MetadataBlock[nmd];
        
        MetadataBlock licenseBlock = null;
        // Only the last public block seen decides whether the decryption pass runs.
        boolean publicIsEncrypted = false;
        for (int i=0; i < nmd; i++)
        { 
            mdb[i] = new MetadataBlock(dis,dis.getFilePointer());
            if (mdb[i].isLicenseBlock()) 
            {
                licenseBlock = mdb[i];
            }
            else if (mdb[i].isPublicBlock())
            {
                publicIsEncrypted = mdb[i].isEncrypted();
            }
        }

        if (publicIsEncrypted)
        {
            if (licenseBlock == null)
                throw new TiVoFileFormatException("Encrypted block but can't find license metadata");

            // Built once from the license payload and the MAK; each block flagged encrypted is
            // then passed to it with its absolute payload offset.
            Decrypter decrypter = new Decrypter(licenseBlock.data,mak);

            for (int i=0; i < nmd; i++)
            {
                if (mdb[i].isEncrypted())
                    decrypter.decryptMetadata(mdb[i].data,mdb[i].getDataOffset());
            }

        }

        return mdb;

    }

    private void init(String pathname, String mak) throws IOException, TiVoFileFormatException
    {
        // A file of exactly 16 bytes is rejected as well, because it holds the header but nothing
        // after it.
        if (!exists() || length()<=Header.size)
        {
            if (!exists())
                throw new FileNotFoundException(this.toString());
            else
                throw new TiVoFileFormatException("File is short");
        }

        // One reader is shared by Header and getMetadataBlocks and is closed even when parsing
        // throws, in which case the constructor fails.
        RandomAccessFile dis = new RandomAccessFile(this,"r");
        try {
            this.header = new Header(dis);
            this.mdBlocks = getMetadataBlocks(header.numberOfMetadataBlocks, dis, mak);
        } finally {
            dis.close();
        }

    }

    /**
     * Parsing happens here, so a missing or malformed file fails at construction rather than on
     * later calls.
     */
    public TiVoFile(String parent, String child, String mak) throws IOException, TiVoFileFormatException
    {
        super(parent,child);
        init(getAbsolutePath(),mak);
    }

    public TiVoFile(String pathname, String mak) throws IOException, TiVoFileFormatException
    {
        super(pathname);
        init(pathname,mak);
    }

    /**
     * Example: length 1,200,000 with videoOffset 100,000 leaves 1,100,000 bytes, which is above
     * 1,048,576, so the result is true.
     */
    private boolean hasMinimumVideo()
    {
        // require more than 1MB of video data
        return (length() - header.videoOffset) > (1024L*1024L);
    }

    /**
     * Any exception from building MetaData or reading its title counts as unreadable metadata and
     * gives false.
     */
    private boolean hasSaneMetaData()
    {
        try
        {
            MetaData md = getMetaData();
            md.getTitle(); // fails if the metadata can't be read
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Metadata is checked first, and the video size check runs only if it passes.
     */
    public boolean isValid()
    {
        return hasSaneMetaData() && hasMinimumVideo();
    }


    /**
     * Copies everything from videoOffset to the end of the file into the named file in 1 MiB
     * chunks, replacing that file's contents; both streams are closed in finally.
     */
    private void copyVideoDataTo(String s) throws IOException
    {
        FileInputStream fis = new FileInputStream(this);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(s));

            byte[] buf = new byte[1024*1024];
            int n = 0;

            fis.skip(header.videoOffset);

            while ((n = fis.read(buf)) >= 0)
            {
                fos.write(buf,0,n);
            }
        } finally {
            if (fos != null) fos.close();
            fis.close();
        }
    }

    /**
     * Example: a file named movie.abcd in dir, with prefix "." and suffix ".index", gives
     * dir/.movie.index; the last five characters of the name are always dropped.
     */
    private String getIndexFileName(String prefix, String suffix)
    {
    	String parent = getParent();
    	String name = getName();

    	String leaf = name.substring(0, name.length() - 5); // chop off '.TiVo'
    	
        return parent + "/" + prefix + leaf + suffix;
    }

    /**
     * Returns true when the index file is absent or was deleted, and false only when the delete
     * call fails.
     */
    private boolean deleteIndexFile(String prefix, String suffix)
    {
    	boolean result = false;

    	String indexFileName = getIndexFileName(prefix, suffix);
    	
    	File indexFile = new File(indexFileName);
    	if (indexFile.exists()) {
    		result = indexFile.delete();
    	}
    	else
    	{
    		result = true;
    	}
        
        return result;
    }
    
    /**
     * Prints the same six names, in the same order, that deleteIndexFiles tries.
     */
    private void dumpIndexFileNames()
    {
    	System.err.println("indexes:\n");
    	System.err.println(getIndexFileName(".", ".index"));
    	System.err.println(getIndexFileName(".", ".audioindex"));
    	System.err.println(getIndexFileName(".", ".videoindex"));
    	System.err.println(getIndexFileName("", ".index"));
    	System.err.println(getIndexFileName("", ".audioindex"));
    	System.err.println(getIndexFileName("", ".videoindex"));
    }
    	
    /**
     * The result for each file is ignored, so a leftover index file does not stop the recording
     * itself from being deleted.
     */
    private void deleteIndexFiles()
    {
    	deleteIndexFile(".", ".index");
    	deleteIndexFile(".", ".audioindex");
    	deleteIndexFile(".", ".videoindex");
    	deleteIndexFile("", ".index");
    	deleteIndexFile("", ".audioindex");
    	deleteIndexFile("", ".videoindex");
    }
    
    
    /**
     * Index files are removed first; the return value reflects only whether the recording itself
     * was deleted.
     */
    public boolean delete()
    {
    	deleteIndexFiles();
    	return super.delete();
    }

    
    /**
     * Uses the flags parsed at construction and does not touch the file.
     */
    public boolean isHighDefinition()
    {
    	// Bit 4 (value 16) of the flags marks high definition.
    	return (header.flags & Header.HighDefinitionFlag) == Header.HighDefinitionFlag;
    }
}
