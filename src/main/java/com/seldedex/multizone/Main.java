/*
 * Builds one combined hex image from the zone firmware files named on the command line, optionally
 * preceded by a kernel image and a boot image. A config file switches on kernel mode: the kernel
 * hex is loaded first, from a given path or a bundled resource chosen by architecture, then any
 * boot image. Each zone is then loaded, checked for address overlap against everything placed so
 * far, patched if ELF, and appended. In kernel mode the zone config is then applied to the kernel
 * before the accumulated sections are written out, optionally compressed at a load address.
 */
package com.seldedex.multizone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class Main {

    public static void main(String[] args) {
        // Taken before argument parsing so the reported build time covers the whole run.
        long startTime = System.currentTimeMillis();
        // Must run first, because every later step reads its settings through the static getters
        // of MultiZoneCli.
        MultiZoneCli.parseArgs(args);
        // Created up front; its message, if not null, is logged at debug level just before the
        // build summary.
        Notice notice = new Notice();

        // Verbose takes precedence over quiet, so passing both flags gives LogLevel.ALL.
        Log.setLevel(MultiZoneCli.isVerbose() ? LogLevel.ALL : (MultiZoneCli.isQuiet() ? LogLevel.ERROR : LogLevel.INFO));
        Log.info("===================================================================\n");
        Log.info("                    AcmeLabs MultiZone Security                    \n");
        Log.info("             Patents US 11,151,262 and PCT/US2019/03877            \n");
        Log.info("        Copyright 2020 AcmeLabs, Inc. - All Rights Reserved        \n");
        Log.info("===================================================================\n");
        Log.info("This version of MultiZone Security is meant for evaluation purposes\n");
        Log.info("only. As such, use of this software is governed by the Evaluation  \n");
        Log.info("License. There may be other functional limitations as described in \n");
        Log.info("the evaluation SDK documentation. The commercial version of the    \n");
        Log.info("software does not have these restrictions.                         \n");
        Log.info("===================================================================\n");
        Log.detail("%s \n", MultiZoneCli.describeOptions());
        for (String file : MultiZoneCli.getZones()) {
            Log.detail("input file: %s \n", file);
        }
        Log.detail("output file: %s \n", MultiZoneCli.getOutputFile());
        if (MultiZoneCli.getKernelFile() != null) {
            Log.detail("kernel file: %s \n", MultiZoneCli.getKernelFile());
        }

        // Collects sections in output order: the kernel section, then boot sections, then zone
        // sections in argument order.
        List<Section> sections = new ArrayList<Section>();
        HexFile kernelImage = null;
        FirmwareImage bootImage = null;

        if (MultiZoneCli.getConfigFile() != null) { // kernel mode

            // An explicit kernel file overrides the built-in choice; otherwise the architecture
            // picks a path under "jar/".
            String kernelFileName = (MultiZoneCli.getKernelFile() != null ? MultiZoneCli.getKernelFile() :
                    MultiZoneCli.getArch() == Arch.X300 ?     "jar/LjPAYsyU.rsa" :
                            MultiZoneCli.getArch() == Arch.E21 ?      "jar/MBHO2sii.rsa" :
                                    MultiZoneCli.getArch() == Arch.E31 ?      "jar/nySAadWh.rsa" :
                                            MultiZoneCli.getArch() == Arch.FE310 ?    "jar/nPvxDM83.rsa" :
                                                    MultiZoneCli.getArch() == Arch.S51 ?      "jar/YwKcGTxY.rsa" :
                                                            MultiZoneCli.getArch() == Arch.N22_ILM ?  "jar/dJRdtGCp.rsa" :
                                                                    MultiZoneCli.getArch() == Arch.N22_FLASH ? "jar/BPU2e1Hx.rsa" :
                                                                            MultiZoneCli.getArch() == Arch.PFSC_LIM ?  "jar/pWjFyDuR.rsa" :
                                                                                    MultiZoneCli.getArch() == Arch.PFSC_ENVM ? "jar/RktxlPnK.rsa" :
                                                                                            MultiZoneCli.getArch() == Arch.STM32F767 ? "jar/fsTYeOLz.rsa" :
                                                                                                    MultiZoneCli.getArch() == Arch.ATSAME70 ? "jar/gtRcSafV.rsa" :
                                                                                                            MultiZoneCli.getArch() == Arch.IMXRT1020 ? "jar/PMwdHtLr.rsa" :
                                                                                                                    MultiZoneCli.getArch() == Arch.EKRA6M3 ? "jar/HRKGnHhx.rsa" :
                                                                                                                            MultiZoneCli.getArch() == Arch.EKRA6M3FSP ? "jar/Tjs5zbZh.rsa" :
                                                                                                                                    MultiZoneCli.getArch() == Arch.GD32307 ? "jar/gnHFudvY.rsa" :
                                                                                                                                            MultiZoneCli.getArch() == Arch.IMX8QM ?   "jar/aK3V9dHq.rsa" : null);

            // The "jar/" prefix tells a built-in kernel from a user file; only for a built-in one
            // are its reserved memory regions logged.
            if (!kernelFileName.startsWith("jar/")) {
                Log.detail("loading %s \n", kernelFileName);
            } else {
                Log.detail("loading kernel \n");
                for (int i = 0; i < MultiZoneCli.getArch().kernelRegionCount(); i++) {
                    // Region ends are inclusive, e.g. base 0x20000000 with size 0x1000 prints
                    // 0x20000fff.
                    Log.detail("kernel reserved memory [0x%08x - 0x%08x]\n",
                            MultiZoneCli.getArch().kernelRegionBase(i),
                            MultiZoneCli.getArch().kernelRegionBase(i) +
                                    MultiZoneCli.getArch().kernelRegionSize(i) - 1L);
                }
            }

            kernelImage = new HexFile(kernelFileName);
            kernelImage.load();

            // A kernel hex is expected to contain exactly one section.
            if (kernelImage.getSections().size() != 1) {
                Log.error("invalid %s.\n", kernelFileName);
            }

            Section kernelSection = kernelImage.getSections().get(0);
            // Size in KB rounds up: 1024 bytes gives (1023/1024)+1 = 1, 1025 bytes gives 2.
            Log.info("Kernel : section %d address 0x%08x size 0x%08x %3d KB\n", 0, kernelSection.lma,
                    kernelSection.data.length, (kernelSection.data.length - 1) / 1024 + 1);
            sections.add(kernelSection);

            // The loader is chosen by extension; any other extension leaves bootImage null, so no
            // boot sections are added.
            if (MultiZoneCli.getBootFile() != null) {
                if (MultiZoneCli.getBootFile().endsWith(".elf")) {
                    bootImage = new ElfImage(MultiZoneCli.getBootFile());
                } else if (MultiZoneCli.getBootFile().endsWith(".hex")) {
                    bootImage = new HexFile(MultiZoneCli.getBootFile());
                }
            }

            if (bootImage != null) {
                Log.detail("loading %s \n", MultiZoneCli.getBootFile());
                bootImage.load();
                for (Section bootSection : bootImage.getSections()) {
                    Log.info("Boot   : section %d address 0x%08x size 0x%08x %3d KB\n", 0, bootSection.lma,
                            bootSection.data.length, (bootSection.data.length - 1) / 1024 + 1);
                }
                sections.addAll(bootImage.getSections());
            }
        }

        // Zones are numbered from 1 in log messages, and index i here matches config.getZone(i)
        // below.
        for (int i = 0; i < MultiZoneCli.getZones().size(); i++) {
            String inputFile = MultiZoneCli.getZones().get(i);
            Log.detail("loading %s \n", inputFile);
            // The file extension selects ELF or hex parsing.
            FirmwareImage image = inputFile.endsWith(".elf") ? new ElfImage(inputFile) : inputFile.endsWith(".hex") ? new HexFile(inputFile) : null;
            image.load();

            for (int j = 0; j < image.getSections().size(); j++) {
                Section section = image.getSections().get(j);
                Log.info("Zone %d : section %d address 0x%08x size 0x%08x %3d KB\n",
                        i + 1, j, section.lma, section.data.length, (section.data.length - 1) / 1024 + 1);

                // Two inclusive ranges intersect when each start is at or before the other's end;
                // e.g. 0x1000 size 0x100 (end 0x10ff) against 0x10ff size 0x10 overlaps. The
                // current image's own sections are appended only after this loop, so each is
                // compared only with the kernel, the boot image and earlier zones.
                for (Section testSection : sections) {
                    if (testSection.lma <= section.lma + section.data.length - 1L &&
                            section.lma <= testSection.lma + testSection.data.length - 1L) {
                        Log.error("overlapping sections %s %s.\n", section.toString(), testSection.toString());
                    }
                }
            }

            // Patching happens after the overlap checks and before the sections join the output
            // list.
            if (image instanceof ElfImage) {
                ((ElfImage) image).patchCode();
            }

            sections.addAll(image.getSections());
        }

        if (MultiZoneCli.getConfigFile() != null) { // kernel mode

            Log.detail("loading %s \n", MultiZoneCli.getConfigFile());
            ZoneConfig config = new ZoneConfig(MultiZoneCli.getConfigFile());
            Log.detail("config \n%s", config.toString());

            // Every zone given on the command line needs a matching entry in the config.
            for (int i = 0; i < MultiZoneCli.getZones().size(); i++) {
                if (config.getZone(i) == null) {
                    Log.error("missing configuration for zone %d. \n", i + 1);
                }
            }

            Log.detail("configuring kernel \n", MultiZoneCli.getOutputFile());
            // Runs only after all zones are loaded; bootImage may still be null here if no boot
            // file was given.
            kernelImage.fillSymbols(config, bootImage);
            kernelImage.computeDigest();
        }

        Log.detail("writing %s \n", MultiZoneCli.getOutputFile());
        // The output is built from the accumulated list in the order it was filled.
        HexFile outputImage = new HexFile(MultiZoneCli.getOutputFile(), sections);
        // With a load address, the output is compressed there and the first section of the list is
        // reported as the loader, rounding its KB up with a float ceiling.
        if (MultiZoneCli.getLoadAddress() != null) {
            outputImage.compress(MultiZoneCli.getLoadAddress());
            Log.info("Loader : section 0 address 0x%08x size 0x%08x %3d KB\n",
                    sections.get(0).lma, sections.get(0).data.length, (int) Math.ceil(sections.get(0).data.length / 1024f));
        }
        outputImage.write();

        if (notice.getMessage() != null) {
            Log.debug("%s \n", notice.getMessage());
        }

        long time = System.currentTimeMillis();
        // The end timestamp is formatted as local wall-clock time for the summary line.
        String str = new SimpleDateFormat("HH:mm:ss").format(time);
        Log.info("\n%s Build Finished (took %dms) \n", str, time - startTime);

        // Ends the process explicitly with status 0 once the output has been written.
        System.exit(0);
    }
}
