package com.seldedex.multizone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.CompressorOptions;
import unnamed.CompressorStream;

public abstract class FirmwareImage {

   
    
    protected final Path path;
    protected final List<Section> sections;
    
//properties   
    public final List<Section> getSections() {
        return Collections.unmodifiableList(sections);
    }
    
//construction   
    protected FirmwareImage(String filePath) {
        this.path = Paths.get(filePath);
        sections = new ArrayList<>();
    }
    
    protected FirmwareImage(String filePath, List<Section> sections) {
        this.path = Paths.get(filePath);
        this.sections = sections;
    }    

//load    
    abstract void load();
        
//compress    
    protected final void compress(Long lma) {
    
        Log.printf("Compress: merging %d sections\n", sections.size());
        
        // Sorting by lma makes the first and last entries bound the merged image. An empty list
        // throws at get(0).
        sections.sort(Comparator.comparingLong((Section s) -> s.lma));
        long vma = sections.get(0).vma;
        Long start = sections.get(0).start;
        // The size is the lma span plus the last section's length. For example, lma 0x100 to 0x180
        // with a last length of 0x20 gives 0xa0 bytes.
        byte[] data = new byte[(int)(sections.get(sections.size()-1).lma - 
                sections.get(0).lma + sections.get(sections.size()-1).data.length)];
        for (Section s : sections) {
            // Sections are placed by vma offset into a buffer sized by lma span, so vma and lma
            // spacing must match or arraycopy throws.
            System.arraycopy(s.data, 0, data, (int)(s.vma - sections.get(0).vma), s.data.length);
        }
   
        Log.printf("Compress: lma   0x%08x \n", lma);
        Log.printf("Compress: vma   0x%08x \n", vma);     
        Log.printf("Compress: start 0x%08x \n", start);
        Log.printf("Compress: size  %d \n", data.length);
        
        Log.printf("Compress: compressing\n");
        
//try a setting tuned for speed first, then one tuned for ratio        
        List<CompressorOptions> options = new ArrayList<>(2);
        options.add(CompressorOptions.forWindow(0x8000).withDepth(5).withSpeed().build());
        options.add(CompressorOptions.forWindow(0x10000).withDepth(4).withRatio().build());
        
        // 0x1fe00 is 130560 bytes, which is 128K less 512. It is both the initial capacity and the
        // fit limit tested below.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(0x1fe00);
        for (CompressorOptions co : options) {
            Log.printf("Compress: tune for %s\n", co.isRatio() ? "compression ratio" : "speed");
            try {
                CompressorStream cs = new CompressorStream(buffer, co);
                cs.write(data);
                cs.close();
                Log.printf("Compress: size %,d %dK (%d%%)\n", buffer.size(), (buffer.size()-1)/1024+1, buffer.size()*100/data.length);
                if (buffer.size() > 0x1fe00) {
                    // A speed result that is too large is discarded and the ratio setting is tried
                    // next. A ratio result that is too large is logged and kept, because the loop
                    // ends.
                    if (!co.isRatio()) {
                        buffer.reset();
                        continue;
                    } else {
                        Log.error("loader image too large; it won't fit the 128K rom"); 
                        continue;
                    }
                }
                break; 
            } catch (IOException iox) {
                Log.error("can't compress loader image.");
            }
        }
        byte[] cdata = buffer.toByteArray();
        
// load and tag the decoder block        
        byte[] ddata = new byte[256];
        InputStream is = getClass().getClassLoader().getResourceAsStream("syULjPAY.rsa");        
        try {                                                
            is.readNBytes(ddata, 0, 256);
        } catch (Exception e) {
            Log.error("Compress: can't load decoder binary \n", "syULjPAY.rsa");
        }
        
//bitwise not the decoder, patch its tag, then merge the decoder and compressed data
        for (int i = 0; i < 256; i++) {
            // XOR with the int 0xffffffff flips all eight bits of each byte.
            ddata[i] ^= 0xffffffff;
        }
        // Bytes 4 to 19 get four little-endian words: data start, data end, vma and entry. Data
        // starts right after the 256-byte decoder, so lma 0x20400000 gives 0x20400100.
        ByteBuffer bb = ByteBuffer.wrap(ddata, 4, 16);
        bb.order(java.nio.ByteOrder.LITTLE_ENDIAN);        
        bb.putInt((int)(lma + 256));
        bb.putInt((int)(lma + 256 + cdata.length));
        bb.putInt((int)vma);
        bb.putInt(start.intValue());
        
        Log.printf("Compress: merge decoder binary (%d)\n", ddata.length);             
        byte[] comp = new byte[ddata.length + cdata.length];
        System.arraycopy(ddata, 0, comp, 0, ddata.length);
        System.arraycopy(cdata, 0, comp, ddata.length, cdata.length);
        
//store in one section       
        sections.clear();
        // Every input section is replaced by the single decoder-plus-data section, keeping the
        // original vma and entry.
        sections.add(new Section(lma, vma, comp, start));
        Log.printf("Compress: %s \n", sections.get(0));
    }    
}
