/*
 * Reads an animated WebP from a stream chunk by chunk and rebuilds each animation frame as its own
 * small WebP file, handing it to a FrameListener with the frame index, duration, background color
 * and flag bits. parseFrames checks the RIFF header and a 10-byte VP8X chunk first, then loops
 * over chunks while counting down the bytes left in the RIFF payload. ICCP and ANIM chunks are
 * buffered so they can be copied into every frame. readFully and skipFully return short counts at
 * end of stream, and the parser treats those as failure. Frames are delivered as they are read, so
 * a false result can follow earlier callbacks.
 */
package app.filename;

import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

/** Splits an animated WebP file into its individual frames.
 *
 * Each frame is handed back as a standalone WebP file holding the VP8X,
 * ICCP (if any) and ANIM chunks followed by that single ANMF chunk.
 *
 * Only extended ("VP8X") animated files are supported; chunks other than
 * ICCP, ANIM and ANMF are skipped.  Any other layout makes parseFrames()
 * return false.  */
public abstract class WebpFrameParser
{    private static final byte[]
      riffMagic = new byte[]{82, 73, 70, 70},
      webpMagic = new byte[]{87, 69, 66, 80},
      iccpTag = new byte[]{73, 67, 67, 80},
      vp8xTag = new byte[]{86, 80, 56, 88},
      animTag = new byte[]{65, 78, 73, 77},
      anmfTag = new byte[]{65, 78, 77, 70};

   /**
    * Assembles four bytes little-endian: bytes 0x10 0x00 0x00 0x00 give 16, and a top byte of 0x80
    * or more gives a negative int.
    */
   private static int read32le(byte[] in, int idx)
   {
      int res=0;
      res|=(in[idx+3]&0xFF)<<24;
      res|=(in[idx+2]&0xFF)<<16;
      res|=(in[idx+1]&0xFF)<<8;
      res|=(in[idx  ]&0xFF);
      return res;
   }

   /**
    * Narrows to int before writing, so only the low 32 bits are kept.
    */
   private static void write32le(byte[] out, int idx, long value)
   {
      write32le(out, idx, (int)value);
   }
   
   private static int read24le(byte[] in, int idx)
   {
      int res=0;
      res|=(in[idx+2]&0xFF)<<16;
      res|=(in[idx+1]&0xFF)<<8;
      res|=(in[idx  ]&0xFF);
      return res;
   }

   private static void write32le(byte[] out, int idx, int value)
   {
      out[idx+0]=(byte)(value&0xFF);
      out[idx+1]=(byte)((value>>>8)&0xFF);
      out[idx+2]=(byte)((value>>>16)&0xFF);
      out[idx+3]=(byte)((value>>>24)&0xFF);
   }

   private static boolean matches(byte[] target, byte[] in, int start)
   {
      for (int i=0; i<target.length; i++)
      {
         if (target[i]!=in[start+i])
            return false;
      }
      return true;
   }

   /**
    * Masks off the sign extension so sizes above 2^31-1 stay positive: bytes FF FF FF FF give
    * 4294967295 instead of -1.
    */
   private static long u32toL(byte[] in, int idx)
   {
      return read32le(in, idx)&0x00000000FFFFFFFFL;
   }

   private static int u24toI(byte[] in, int idx)
   {
      return (int)(read24le(in, idx)&0xFFFFFFFFL);
   }

   /**
    * Rounds up to even length: 5 becomes 6 and 4 stays 4. For Integer.MAX_VALUE the sum overflows
    * to Integer.MIN_VALUE, which parseFrames rejects.
    */
   private static int padSize(int s)
   {
      return s+(s%2);
   }

   /**
    * Loops because read may return fewer bytes than asked; the total is below len only at end of
    * stream.
    */
   private static int readFully(InputStream is, byte[] b, int off, int len)
      throws IOException
   {
      int total=0;
      while (total<len)
      {
         int n=is.read(b, off+total, len-total);
         if (n<0)
            break;
         total+=n;
      }
      return total;
   }

   private static long skipFully(InputStream is, long n)
      throws IOException
   {
      long total=0;
      while (total<n)
      {
         // skip may return 0 without being at end of stream, so a single byte is read to tell a
         // stall from end of stream.
         long s=is.skip(n-total);
         if (s<=0)
         {
            if (is.read()<0)
               break;
            s=1;
         }
         total+=s;
      }
      return total;
   }

   public interface FrameListener
   {
      void onFrame(byte[] webpData, int index, int duration, int bgcolor, boolean anim, boolean barf, boolean frag);
   }

   public static boolean parseFrames(InputStream is, FrameListener listener)
      throws IOException
   {
      int frames=0;

      long read;
      byte[] head=new byte[12];
      read=readFully(is, head, 0, head.length);

      if (read!=head.length || !matches(riffMagic, head, 0))
         return false;

      // The RIFF size counts everything after the size field, starting with the 4-byte WEBP tag.
      long len=u32toL(head, 4);
      if (len<=0 || !matches(webpMagic, head, 8))
         return false;
      byte[] chead=new byte[8];
      read=readFully(is, chead, 0, chead.length);

      if (read!=chead.length || !matches(vp8xTag, chead, 0))
         return false;
      int csize=(int)read32le(chead, 4);
      if (csize!=10)
         return false;
      byte[] vxdata=new byte[10];
      read=readFully(is, vxdata, 0, vxdata.length);

      if (read!=vxdata.length)
         return false;
      // Subtracts the WEBP tag (4), the VP8X header (8) and its data (10), which is 22 bytes,
      // leaving len as the bytes of chunks still to read.
      len-=12+vxdata.length;
      if ((vxdata[0]&0x02)==0)
      {
         // Not an animation
         return false;
      }

      boolean barf=(vxdata[0]&0x10)!=0;
      byte[] animData=null;
      byte[] iccpData=null;
      int bgcolor45=0;

      while (len>0)
      {
         read=readFully(is, chead, 0, 8);

         if (read!=chead.length)
            return false;
         len-=8;

         csize=(int)read32le(chead, 4);
         if (csize<0 || csize>len || padSize(csize)<0)
            return false;
         if (matches(anmfTag, chead, 0))
         {
            // An ANMF chunk before any ANIM chunk fails, because every frame file copies the ANIM
            // chunk.
            if (animData==null)
               return false;
            // 16 bytes reach the flags byte, which is read at payload offset 15.
            if (csize<16)
               return false;

            // Summed in long first so it cannot wrap. The limit Integer.MAX_VALUE-9 keeps
            // vpSize+8, plus one pad byte, within int.
            long vpSizeL=22L
               +chead.length
               +csize
               +animData.length
               +(iccpData!=null
                 ?iccpData.length :0);
            if (vpSizeL>Integer.MAX_VALUE-9)
               return false;

            // RIFF size: "WEBP" tag and VP8X chunk (22), then the copied
            // chunks and the unpadded frame chunk
            int vpSize=22
               +chead.length
               +csize
               +animData.length
               +(iccpData!=null
                 ?iccpData.length :0);
            // Example: a 14-byte ANIM chunk, no ICCP and an ANMF payload of 101 give vpSize =
            // 22+8+101+14 = 145. csize pads to 102, and outSize = padSize(153) = 154 =
            // 12+18+14+8+102.
            csize=padSize(csize);
            int outSize=padSize(vpSize+8);

            byte[] out=new byte[outSize];

            // head is reused for every frame; only its size field is rewritten, and the tags
            // around it stay in place.
            write32le(head, 4, (long)vpSize);
            System.arraycopy(head, 0, out, 0, head.length);
            System.arraycopy(vp8xTag, 0, out, head.length, vp8xTag.length);
            write32le(out, head.length+vp8xTag.length, (long)vxdata.length);
            System.arraycopy(vxdata, 0, out, head.length+vp8xTag.length+4, vxdata.length);
            int offset=head.length+vp8xTag.length+4+vxdata.length;
            // ICCP must come BEFORE the animation data
            if (iccpData!=null)
            {
               System.arraycopy(iccpData, 0, out, offset, iccpData.length);
               offset+=iccpData.length;
            }
            System.arraycopy(animData, 0, out, offset, animData.length);
            offset+=animData.length;

            System.arraycopy(chead, 0, out, offset, chead.length);
            offset+=chead.length;
            read=readFully(is, out, offset, csize);
            if (read!=csize)
               return false;
            offset+=csize;

            // offset-csize is where the frame payload starts; the 24-bit duration sits at payload
            // offset 12 and the flags byte at 15.
            int duration=u24toI(out, offset-csize+12);
            int frmflags=out[offset-csize+15];

            // The VP8X bit 0x10 goes in as the fifth argument, and the ANMF flag bits 0x01 and
            // 0x02 as the sixth and seventh.
            listener.onFrame(out, frames++, duration, bgcolor45, barf, (frmflags&0x01)!=0, (frmflags&0x02)!=0);
         }
         else if (matches(animTag, chead, 0))
         {
            if (animData!=null)
               return false;
            // Four payload bytes are needed for the background color read from animData[8..11];
            // for example, bytes 00 80 FF C0 give Color.argb(0xC0, 0xFF, 0x80, 0x00).
            if (csize<4)
               return false;

            csize=padSize(csize);
            // Kept with its 8-byte chunk header so it can be copied into each frame unchanged.
            animData=new byte[8+csize];
            System.arraycopy(chead, 0, animData, 0, chead.length);
            read=readFully(is, animData, chead.length, csize);
            if (read!=csize)
               return false;

            // ANIM stores the background color as blue, green, red, alpha
            bgcolor45=Color.argb(animData[11]&0xFF, animData[10]&0xFF, animData[9]&0xFF, animData[8]&0xFF);
         }
         else if (matches(iccpTag, chead, 0))
         {
            // ICCP must come before the ANIM chunk
            if (iccpData!=null)
               return false;
            if (animData!=null)
               return false;

            csize=padSize(csize);
            iccpData=new byte[8+csize];
            System.arraycopy(chead, 0, iccpData, 0, chead.length);
            read=readFully(is, iccpData, chead.length, csize);
            if (read!=csize)
               return false;
         }
         else
         {
            // unknown chunk
            long toskip=csize;
            read=skipFully(is, toskip);
            if (read!=toskip)
               return false;
         }
         // For ANMF, ANIM and ICCP, csize now holds the padded size, so len drops by the bytes
         // read for the chunk body.
         len-=csize;
      }

      // A stream without any ANMF chunk fails even when its headers were valid.
      if (frames<=0)
         return false;

      return true;
   }
}
