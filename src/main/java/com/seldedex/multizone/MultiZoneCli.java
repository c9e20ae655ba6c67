package com.seldedex.multizone;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Main configuration options for the tool.  The options are parsed from passed
 * command line arguments.  All the options and associated values can be rendered
 * as text using the describeOptions() method.
 */
public final class MultiZoneCli {

	private static Arch arch = Arch.X300;
	private static String configFile = "multizone.cfg";
	private static String outputFile = "multizone.hex";
	private static String kernelFile = null;
	private static String bootFile = null;
	private static String binFile = null;
	private static Long loadAddress = null;
	private static String kernelVersion = null;
	private static String kernelArmVersion = null;
	private static String configVersion = null;
	private static boolean quiet = false;
	private static boolean verbose = false;
	/**
	 * Entries are only ever appended, so a second parseArgs call adds to the zones from the first.
	 */
	private static final List<String> zones = new ArrayList<String>(4);

	static {
		try {
			// Every manifest on the class path is scanned in class loader order. Each one
			// overwrites all three versions, so the values come from the first manifest that has
			// both kernel and config versions, or else from the last one read.
			Enumeration<URL> mfs = Main.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (mfs.hasMoreElements()) {
				Manifest manifest = new Manifest(mfs.nextElement().openStream());
				Attributes attrs = manifest.getMainAttributes(); 
				kernelVersion = attrs.getValue("MultiZone-Kernel-Version");
				kernelArmVersion = attrs.getValue("MultiZone-Kernel-Arm-Version");
				configVersion = attrs.getValue("MultiZone-Config-Version");
				if (kernelVersion != null && configVersion != null) 
					break;
			}
		} catch (IOException e) {
			// versions stay as read so far when a manifest cannot be read
		}
	}

	/**
	 * Process command line parameters.  Unrecognized options and missing option
	 * values will cause an error message to be printed before the program exits
	 * with an error status code.
	 * @param args command line parameters
	 */
	public static void parseArgs(String[] args) {
		// Positional arguments are checked against the architecture only after every option is
		// read, so --arch may follow the files.
		List<String> inputFiles = new ArrayList<String>();
		
		for (int i=0; i<args.length; i++) {
			String s = args[i];
			// Each valued option accepts both '--opt=value' and '--opt value'. Only the split form
			// consumes the next argument, hence the i++. A repeated option keeps its last value.
			if (s.startsWith("--config=") || s.startsWith("-c=") || s.equals("--config") || s.equals("-c")) {
				configFile = readOptionValue(args, i);
				if (!s.contains("=")) i++;
			} else if (s.startsWith("--kernel=") || s.startsWith("-k=") || s.equals("--kernel") || s.equals("-k")) {
				kernelFile = readOptionValue(args, i);
				if (!s.contains("=")) i++;
			} else if (s.startsWith("--output=") || s.startsWith("-o=") || s.equals("--output") || s.equals("-o")) {
				outputFile = readOptionValue(args, i);
				if (!s.contains("=")) i++;
			} else if (s.startsWith("--boot=") || s.startsWith("-b=") || s.equals("--boot") || s.equals("-b")) {
				bootFile = readOptionValue(args, i);
				if (!s.contains("=")) i++;
			} else if (s.startsWith("--bin=") || s.startsWith("-x=") || s.equals("--bin") || s.equals("-x")) {
				binFile = readOptionValue(args, i);
				if (!s.contains("=")) i++;
			} else if (s.startsWith("--arch=") || s.startsWith("-a=") || s.equals("--arch") || s.equals("-a")) {
				String v = readOptionValue(args, i);
				if (!s.contains("=")) i++;
				try {
					// Dashes map to underscores so a name with '-' can select an enum constant.
					// valueOf is case-sensitive and rejects unknown names.
					arch = Arch.valueOf(v.replace('-', '_'));
				} catch (Exception e) {
					System.out.println("multizone: invalid option value '" + s + "'");
					System.out.println("Try 'java -jar multizone.jar -?' for more information.");
					System.exit(1);
				}
			} else if (s.startsWith("--load=") || s.startsWith("-l=") || s.equals("--load") || s.equals("-l")) {
				String v = readOptionValue(args, i);
				if (!s.contains("=")) i++;
				try { 
					// The first two characters are dropped as a prefix, so the value is read like
					// '0x80000000'. Only the low 32 bits are kept, e.g. '0x1FFFFFFFF' gives
					// 0xFFFFFFFF.
					loadAddress = Long.parseLong(v.substring(2), 16) & 0xFFFFFFFFL;
				} catch (Exception e) {
					System.out.println("multizone: invalid option value '" + s + "'");
					System.out.println("Try 'java -jar multizone.jar -?' for more information.");
					System.exit(1);
				}
			} else if (s.equals("--quiet") || s.equals("-q")) {
				quiet = true;
			} else if (s.equals("--verbose") || s.equals("-v")) {
				verbose = true;
			} else if (s.equals("--help") || s.equals("-?")) {
				// Help and version exit at once, so arguments after them are never checked.
				System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
				System.out.println("Acme MultiZone configuration utility");
				System.out.println();
				System.out.println(" -c, --config file.cfg  Config file.  Default: multizone.cfg");
				System.out.println(" -o, --output file.hex  Output file.  Default: multizone.hex");
				System.out.println(" -b, --boot   file.hex  Boot file.    Default: none");
				System.out.println(" -x, --bin    file.hex  Produce binary translation.");
				System.out.println(" -a, --arch {X300|...}  Architecture. Default: X300");
				System.out.println(" -l, --load address     Produce boot loader (lma=address).");
				System.out.println(" -q, --quiet            Don't produce any output.");
				System.out.println(" -v, --verbose          Produce verbose output.");
				System.out.println(" -V, --version          Print version info.");
				System.out.println(" -?, --help             Give this help list.");
				System.out.println();
				System.out.println("Example: java -jar multizone.jar zone1.hex zone2.hex zone3.hex");
				System.out.println("Report bugs to <bug@acme-tools.example>.");
				System.exit(0);
			} else if (s.equals("--version") || s.equals("-V")) {
				System.out.println("MultiZone-Config-Version: " + configVersion);
				System.out.println("MultiZone-Kernel-Version: " + kernelVersion);
				System.out.println("MultiZone-Kernel-Arm-Version: " + kernelArmVersion);
				System.exit(0);
			} else {
				if (s.startsWith("-")) {
					System.out.println("multizone.jar: unrecognized option '" + s + "'");
					System.out.println("Try 'java -jar multizone.jar -?' for more information.");
					System.exit(1);
				} else {
					inputFiles.add(s);
				}
			}
		}
		
		if (binFile != null) {
			// A binary translation replaces all inputs. Config and kernel are cleared and the bin
			// file becomes the only zone, so the check below requires it to end in .elf.
			if (arch.architecture != Architecture.ARMV7M && arch.architecture != Architecture.ARMV8A) {
				System.out.println("Error: invalid --bin option for --arch=" + arch.architecture);
				System.exit(1);
			} else {
				configFile = null;
				kernelFile = null;
				inputFiles.clear();
				inputFiles.add(binFile);
			}
		}
		
		// Boot loader output is allowed only for PFSC_LIM.
		if (loadAddress != null && arch != Arch.PFSC_LIM) {
			System.out.println("Error: invalid --load option for --arch=" + arch.architecture);
			System.exit(1);
		}

		if (inputFiles.size() > 0) {
			for (String file : inputFiles) {
				// RV32, RV32E and RV64 targets take .hex files and ARM targets take .elf files.
				// Any other pairing ends the program with status 1.
				if ((file.endsWith(".hex") && (arch.architecture == Architecture.RV32 || arch.architecture == Architecture.RV32E || arch.architecture == Architecture.RV64)) ||
					(file.endsWith(".elf") && (arch.architecture == Architecture.ARMV7M || arch.architecture == Architecture.ARMV8A)))
					zones.add(file);
				else {
					System.out.println("Error: " + file + " invalid file format for --arch=" + arch.architecture);
					System.exit(1);
				}
			}
		} else {
			// Having no input files at all is an error, not a no-op.
			System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
			System.out.println("Try 'java -jar multizone.jar -?' for more information.");
			System.exit(1);					
		}
	}

	/**
	 * Returns the path to the configuration file.
	 * @return configuration file path
	 */
	public static String getConfigFile() {
		return configFile;
	}

	/**
	 * Returns the path to the kernel override file or null.
	 * @return kernel override file path or null
	 */
	public static String getKernelFile() {
		return kernelFile;
	}

	/**
	 * Returns the path to the boot file or null.
	 * @return boot file path or null
	 */
	public static String getBootFile() {
		return bootFile;
	}

	/**
	 * Returns the path to the binary translation or null.
	 * @return binary translation file path or null
	 */
	public static String getBinFile() {
		return binFile;
	}

	/**
	 * Returns the path to the output file.
	 * @return output file path
	 */
	public static String getOutputFile() {
		return outputFile;
	}

	/**
	 * Returns the architecture to target.
	 * @return architecture to target
	 */
	public static Arch getArch() {
		return arch;
	}

	/**
	 * Returns the configuration schema version.
	 * @return configuration schema version
	 */
	public static String getConfigVersion() {
		return configVersion;
	}

	/**
	 * Whether or not output should be suppressed.
	 * @return quiet mode indicator
	 */
	public static boolean isQuiet() {
		return quiet;
	}

	/**
	 * Whether or not output should be verbose.
	 * @return verbose mode indicator
	 */
	public static boolean isVerbose() {
		return verbose;
	}

	/**
	 * Address to write output as a bootloader or null.
	 * @return address to write output or null
	 */
	public static Long getLoadAddress() {
		return loadAddress;
	}
	
	/**
	 * List of the zones files to configure.
	 * @return list of the zones files to configure
	 */
	public static List<String> getZones() {
		// Read-only view of the live list, so later additions show through it.
		return Collections.unmodifiableList(zones);
	}

	/**
	 * Returns human readable variable states.
	 * @return human readable variable states
	 */
	public static String describeOptions() {
		StringBuffer str = new StringBuffer();
		if (configFile != null) str.append("config   " + configFile + "\n");
		if (kernelFile != null) str.append("kernel   " + kernelFile + "\n");
		if (bootFile != null) str.append("boot     " + bootFile + "\n");
		if (binFile != null) str.append("bin      " + binFile + "\n");
		str.append("output   " + outputFile + "\n");
		str.append("arch     " + arch + "\n");
		str.append("quiet    " + quiet + "\n");
		str.append("verbose  " + verbose + "\n");
		// loadAddress is null unless --load was given.
		str.append("load     " + String.format("0x%08X", loadAddress) + "\n");
		str.append("conf-ver " + configVersion + "\n");
		str.append("kern-ver " + kernelVersion + "\n");
		str.append("kern-arm " + kernelArmVersion + "\n");
		str.append("zones    " + zones.toString());
		return str.toString();
	}

	/** Utility method to reduce code duplication. */
	private static String readOptionValue(String[] args, int i) {
		String s = args[i];
		String value = null;
		// An '=' with nothing after it is a missing value; only the split form takes the next
		// argument, as the callers skip it only then.
		if (s.contains("=") && !s.endsWith("=")) {
			value = s.substring(s.indexOf('=') + 1);
		} else if (!s.contains("=") && i < args.length - 1) {
			// The next argument is taken as is, even when it starts with '-', e.g. '-o -q' sets
			// the output to '-q'.
			value = args[i + 1];
		}
		if (value == null) {
			System.out.println("multizone.jar: option requires an argument '" + s + "'");
			System.out.println("Try 'java -jar multizone.jar -?' for more information.");
			System.exit(1);
		}
		return value;
	}
}
