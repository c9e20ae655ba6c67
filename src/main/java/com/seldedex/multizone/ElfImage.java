package com.seldedex.multizone;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ElfImage extends FirmwareImage{
      
//members    
//headers and symbols    
    private ElfHeader header;
    private ProgramHeader[] programHeaders;
    private SectionHeader[] sectionHeaders;    
    private final Hashtable<Integer, String> sectionNames = new Hashtable<>();
    private Symbol[] symbols;    
    private final Hashtable<Integer, String> stringTable = new Hashtable<>();    

//regions of code and data in the text section    
    private List<Region> regions = new ArrayList<>();

//construction        
    public ElfImage(String filePath){
        super(filePath);
    }
        
//load the elf and read its allocated sections    
    @Override
    public final void load() {
        try {
                        
//read the file into a byte buffer
            ByteBuffer buffer = ByteBuffer.wrap(Files.readAllBytes(path));
            buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);

//parse main header
            header = new ElfHeader(buffer);
            // This accepts only a 32-bit little-endian ELF executable (type 2) for machine 0x28
            // (ARM). A mismatch is only logged, and parsing continues.
            boolean valid = header.ident[0] == 0x7F && 
                    header.ident[1] == 0x45 && 
                    header.ident[2] == 0x4C && 
                    header.ident[3] == 0x46 && //magic
                    header.ident[4] == 0x01 && //class 32
                    header.ident[5] == 0x01 && //endianness LITTLE
                    header.ident[6] == 0x01 && //version
                    header.type == 0x02 && 
                    header.machine == 0x28 && 
                    header.version == 0x01;                             
            if (!valid) {
                Log.error("invalid elf file %s \n", path.getFileName());
            }

            Log.printf("ELF Entry 0x%08x \n", header.entry);
            
//parse program headers

            buffer.limit(header.phoff + 
                    header.phentsize * header.phnum).
                    position(header.phoff);
            programHeaders = new ProgramHeader[header.phnum];
            for (int i = 0; i < programHeaders.length; i++) {
                programHeaders[i] = new ProgramHeader(buffer);
            }

//parse section headers
            buffer.limit(header.shoff + 
                    header.shentsize * header.shnum).
                    position(header.shoff);
            sectionHeaders = new SectionHeader[header.shnum];               
            for (int i = 0; i < sectionHeaders.length; i++) {
                sectionHeaders[i] = new SectionHeader(buffer);
            } 

//parse section names
            int ssnames = sectionHeaders[header.shstrndx].offset;
            for (SectionHeader sh : sectionHeaders) {
                StringBuilder name = new StringBuilder();
                int i = ssnames + sh.name;
                char ch;
                while (((ch = (char)(buffer.get(i) & 0xFF)) != 0)) {
                    name.append(ch);
                    i++;
                }
                sectionNames.put(sh.name, name.toString());
            }

            Log.printf("ELF Sections:\n");
            Log.printf("Name             Size     VMA      LMA      File off\n");
            for (SectionHeader sh : sectionHeaders) {
                String name = sectionNames.get(sh.name);
                List<String> squelchList = Arrays.asList(
                        ".comment", ".symtab", ".strtab", ".shstrtab");
                if (name.length() > 0 && !squelchList.contains(name) && 
                        !name.startsWith(".debug_")){
                    int lma = 0;
                    // The lma is the section's offset inside its segment plus the segment's
                    // physical address. For example, offset 0x1100 in a segment at 0x1000 with
                    // paddr 0x20400000 gives 0x20400100. No containing segment leaves 0.
                    for (ProgramHeader ph : programHeaders) {
                        if (sh.offset >= ph.offset && 
                                sh.offset < ph.offset + ph.fileSize) {
                            lma = sh.offset - ph.offset + ph.physicalAddress;
                            break;
                        }
                    }
                    
                    Log.printf("%-16s %08x %08x %08x %08x \n", 
                            name, sh.size, sh.addr, lma, sh.offset);
                }				
            }
            
//parse string table            
            for (SectionHeader sh : sectionHeaders) {
                if (sectionNames.get(sh.name).equals(".strtab") &&
                        sh.type == 3 && sh.addr == 0) { //string table
                    StringBuilder name = new StringBuilder();
                    int nameStart = 0;
                    // Strings are keyed by the offset where each one starts. A name offset that
                    // points into the middle of a string finds no entry.
                    for (int i = 0; i < sh.size; i++) {
                        char c;
                        if ((c = (char)(buffer.get(sh.offset + i) & 0xFF)) == 0) {
                            stringTable.put(nameStart, name.toString());
                            name.setLength(0); 
                            nameStart = i + 1;
                            continue;
                        }
                        name.append(c);
                    }
                    break;
                }
            }

//parse symbol table
            for (SectionHeader sh : sectionHeaders) {
                if (sectionNames.get(sh.name).equals(".symtab") &&             
                        sh.type == 2 && sh.addr == 0) { //symbol table
                    buffer.limit(sh.offset + sh.size).position(sh.offset);
                    // The entry count is size / entrySize. A zero entrySize throws, and the catch
                    // below then ends loading.
                    symbols = new Symbol[sh.size / sh.entrySize];
                    for (int i = 0; i < symbols.length; i++) {
                        symbols[i] = new Symbol(buffer);
                    }
                }
            }
            
//sort symbols           
            Arrays.sort(symbols, new SymbolComparator());
            
//find code and data regions in the text section
//find the text section index            
            int textsi = 1;
            while (textsi < sectionHeaders.length && 
                    !sectionNames.get(
                            sectionHeaders[textsi].name).equals(".text")) { 
                textsi++;
            }
            long addr = sectionHeaders[textsi].addr; //addr of text section
        
//scan symbols for $a and $d
            RegionType region = null;
            long start = -1;
            long end = -1;
            for (Symbol sym : symbols) {
                // Mapping symbols have size 0, info 0 and other 0 and lie in .text. Any such name
                // other than "$d" opens a CODE region. Each region ends where the next mapping
                // symbol starts.
                if (sym.size == 0 &&
                        sym.info == 0 &&
                        sym.other == 0 &&
                        sym.sectionIndex == textsi && stringTable.get(sym.name) != null) {
                    if (region != null) { //assign previous region
                        end = sym.value - addr;
                        regions.add(new Region(region, start, end));
                    }
                    region = stringTable.get(sym.name).equals("$d") ? 
                            RegionType.DATA : RegionType.CODE;
                    start = sym.value - addr;
                }
            }
            // The last region runs to the end of .text. If no mapping symbol matched, a region
            // with a null type and start -1 is added.
            end = sectionHeaders[textsi].size;
            regions.add(new Region(region, start, end));
            regions = Collections.unmodifiableList(regions);
           
//read sections

            for (SectionHeader sh : sectionHeaders) {
                // Flag 0x02 marks allocated sections. Only non-empty PROGBITS (1) or ARM_EXIDX
                // (0x70000001) sections are kept.
                if ((sh.flags & 0x02) == 0 || sh.size <= 0 || //ALLOC, != 0                                             
                        !(sh.type == 0x01 || sh.type == 0x70000001)) { //PROGBITS, or ARM_EXIDX
                    continue;
                }

                int lma = 0;
                for (ProgramHeader ph : programHeaders) {
                    if (sh.offset >= ph.offset && 
                            sh.offset < ph.offset + ph.fileSize) {
                        lma = sh.offset - ph.offset + ph.physicalAddress;
                        break;
                    }
                }
                byte[] data = new byte[sh.size];
                buffer.limit(sh.offset + sh.size).position(sh.offset);
                buffer.get(data);
                int startAddress = 0;
                // The end bound is inclusive, so an entry exactly at sh.addr + sh.size also marks
                // this section.
                if (header.entry >= sh.addr && header.entry <= sh.addr + sh.size) {            
                    startAddress = header.entry;
                } 
                Section s = new Section(lma, sh.addr, data, startAddress);                    
                sections.add(s);
            }								                        
        } catch (Exception e) {                              
//a malformed file, or one without symbols or .text, is refused
            Log.error("invalid elf file %s \n", path.getFileName());
        }
    }
    
//patch instructions in the code regions that match the patch rules,
//then redirect loaded literal pool constants in the listed address ranges to 0x3fxxxxxx    
    public final void patchCode() {
        
//find the section that contains the entry point        
        Section textSection = null;
        for (Section s : sections) {
            // The first section holding the entry point is treated as .text. This relies on the
            // entry address being nonzero.
            if (s.start != 0) {
                textSection = s;
                break;
            }
        }
        if (textSection == null) {
            Log.error("no start section found in %s \n", path.getFileName());
        }
                
        StringBuilder mach = new StringBuilder();
        StringBuilder patch = new StringBuilder();
        
        int len;
        Log.printf("patching .text section %s \n", textSection);        
        for (Region r : regions) {
            if (r.type != RegionType.CODE) { //skip the data region(s)
                continue;
            }
            // i stops before end - 1 so a full halfword can be read. A 4-byte instruction at the
            // end may still read past the region.
            for (int i = (int)r.start; i < (int)r.end - 1; i += len) {                                
                mach.setLength(0);
                patch.setLength(0);
                
//halfwords are stored little-endian; build the hex string with the high byte of each halfword first
                len = ((textSection.data[i+1] & 0xf0) == 0xf0 || (textSection.data[i+1] & 0xf8) == 0xe8) ? 4 : 2;
                // For example, bytes 00 F0 01 B8 give "F000B801".
                mach.append(len == 4 ? 
                        String.format("%02X%02X%02X%02X", textSection.data[i+1], 
                            textSection.data[i], textSection.data[i+3], textSection.data[i+2]) :
                        String.format("%02X%02X", textSection.data[i+1], textSection.data[i]));
                
//search for a pattern match
                for (PatchRule pr : (len == 4 ? PatchRule.wideRules : 
                        PatchRule.narrowRules)) {
                    // The first matching rule wins. The replacement must have as many hex digits
                    // as the instruction, or the write-back below goes out of step.
                    pr.matcher.reset(mach);
                    if (pr.matcher.matches()) {
                        patch.append(pr.matcher.replaceFirst(pr.replacement));
                        break;
                    }
                }
                if (patch.length() > 0) { //if there's a pattern match
                    Log.printf("%08x: %s => %s \n", textSection.vma + i, 
                            mach.toString().toLowerCase(), patch.toString().toLowerCase());                

//write each halfword of the patch back little-endian
                    for (int k = 0; k < patch.length(); k += 4) {                  
                        // Each 4-digit group is one halfword written low byte first. For example,
                        // "BF00" gives data[i]=0x00 and data[i+1]=0xBF.
                        textSection.data[i + k / 2] = (byte)((Character.digit(patch.charAt(k + 2), 16) << 4) + Character.digit(patch.charAt(k + 3), 16));                                  
                        textSection.data[i + k / 2 + 1] = (byte)((Character.digit(patch.charAt(k), 16) << 4) + Character.digit(patch.charAt(k + 1), 16));                                        
                    }
                }                    
            }                                                   
        }          

//scan literal pools that follow code for constants to patch
        for (int i = 1; i < regions.size(); i++) {
            if (!(regions.get(i).type == RegionType.DATA && 
                    regions.get(i-1).type == RegionType.CODE)) {
                continue;
            }
            Region data = regions.get(i);
            Region code = regions.get(i-1);
            
//find absolute locations to validate and patch
            Map<Integer, LiteralRef> refs = new TreeMap<>();
            // This reads aligned little-endian words from the start of the data region. Any
            // trailing bytes shorter than a word are skipped.
            for (int j = (int)data.start; j < data.end - 3; j += 4) {
                long value = (((long)textSection.data[j + 3] & 0xFF) << 24 | 
                        ((long)textSection.data[j + 2] & 0xFF) << 16 | 
                        ((long)textSection.data[j + 1] & 0xFF) << 8 | 
                        ((long)textSection.data[j] & 0xFF));                                  
                // These address ranges select the constants to patch. The last range is the single
                // value 0xe000ecff.
                boolean reference = (value >= 0xe000ed00L && value <= 0xe000ed8fL) ||
                        (value >= 0xe000e010L && value <= 0xe000e01cL) ||
                        (value >= 0xe000ecffL && value <= 0xe000ecffL);
                if (!reference) {
                    continue;
                }
                refs.put(j, new LiteralRef(j, value));
            }                
            
            if (refs.isEmpty()) {
                continue; //nothing to patch
            }
            
//scan the preceding code for pc-relative loads of these constants
            for (int k = (int)code.start; k < code.end - 1; k += len) {
            
                len = ((textSection.data[k+1] & 0xf0) == 0xf0 || 
                        (textSection.data[k+1] & 0xf8) == 0xe8) ? 
                    4 : 2;
                
                // Only 16-bit instructions with high bits 01001 are kept here, which is LDR Rt,
                // [pc, #imm8*4].
                if (len != 2 || (textSection.data[k+1] & 0xf8) != 0x48) { 
                    continue; //not an LDR (pc+idx)
                }
                // The target is Align(pc, 4) + imm8*4, where pc is k + 4. For example, k=0x102 and
                // imm8=3 give (0x106+12)&~3 = 0x110. This assumes the section itself is
                // word-aligned.
                int offs = (textSection.data[k] & 0xFF) << 2;
                int ridx = textSection.data[k+1] & 0x07;                                    
                LiteralRef ref = refs.get(
                        (k + offs + 4 & ~3));
                if (ref == null) {
                    continue; //this LDR isn't one of the refs
                }
                
//check how the next instructions use the loaded register                  
                if (k + 2 >= code.end - 1) { //nothing more to scan
                    break; 
                }
                // A next high byte of 0x90|Rt encodes STR Rt, [sp, #imm], which spills the loaded
                // constant to the stack.
                if ((textSection.data[k+2+1] & 0xff) == (0x90 | ridx)) {
                    ref.overwritten = true; //STR rx, [sp, #idx]                           
                } else {

//check for a store through this register
                    int l = k + 2 +
                        (((textSection.data[k+2+1] & 0xf0) == 0xf0 || 
                        (textSection.data[k+2+1] & 0xf8) == 0xe8) ? 
                    4 : 2);                                  
                    
                    // This matches STR Ry, [Rn, #imm] where Rn (bits 5:3) is the register that
                    // received the constant, meaning it is stored through as an address.
                    if ((textSection.data[l+1] & 0xf8) == 0x60 && //STR ry, [rx, #imm]
                            (textSection.data[l] & 0x38) == (ridx << 3)) { 
                        ref.loaded = true;
                    }
                }
                // Once both uses are seen, the outcome for this ref cannot change, so scanning
                // this code region stops.
                if (ref.loaded && ref.overwritten) {
                    break;
                }
            } 

//patch the referenced constants            
            for (LiteralRef ref : refs.values()) {
                if (ref.loaded && !ref.overwritten) {
                    // Only the top byte changes. For example, 0xe000ed04 becomes 0x3f00ed04.
                    textSection.data[ref.offset + 3] = (byte) (0x3f);
                    Log.printf("%08x: %08x => %08x \n", 
                            textSection.vma + ref.offset, ref.value, 
                            (0x3f000000L | (ref.value & 0x00ffffffL)));
                } else if (ref.loaded && ref.overwritten) {
                    // A constant that is both stored through and spilled is left unpatched and
                    // only reported.
                    Log.error("can't trap imprecise bus fault access to 0x%08x (0x%08x)\n",
                            ref.value, textSection.vma + ref.offset);
                }
            }
        }
    }    
}
