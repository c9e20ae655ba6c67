package com.seldedex.multizone;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * MultiZone configuration details.
 *
 */
public final class Platform {

	/* Target architecture */
	private static Arch arch = Arch.X300;
	/* Configuration file path; defaulting to multizone.cfg */
	private static String configPath  = "multizone.cfg";
	/* Output file path; defaulting to multizone.hex */
	private static String outputPath = "multizone.hex";
	/* Optional kernel file path */
	private static String kernelPath = null;
	/* Optional boot file path */
	private static String bootPath = null;
	/* Optional binary file path */
	private static String binPath = null;
	/* Optional boot loader load address */
	private static Long loadAddress = null;
	/* Kernel version defined by the MANIFEST file */
	private static String kernelVersion = null;
	/* Kernel arm version defined by the MANIFEST file */
	private static String kernelArmVersion = null;
	/* Config version defined by the MANIFEST file */
	private static String configVersion = null;
	/* True when output is supressed */
	private static boolean quiet = false;
	/* True when output is verbose */
	private static boolean verbose = false;
	/**
	 * Holds zone file paths in command-line order. It is static and only appended to, so parse is
	 * meant to run once.
	 */
	private static final List zones = new ArrayList(4);

	/**
	 * Reads version details from the MANIFEST files.
	 */
	static {
		try {
			// Scans every manifest on the class path and stops at the first that names both the
			// kernel and config versions. Each manifest read overwrites all three fields, even
			// with null, so when none qualifies the values come from the last one read. An
			// IOException keeps whatever was read so far.
			for(final Enumeration em = Main.class.getClassLoader().getResources("META-INF/MANIFEST.MF"); em.hasMoreElements(); ) {
				final Manifest manifest = new Manifest(((URL) em.nextElement()).openStream());
				final Attributes attributes = manifest.getMainAttributes();
				kernelVersion = attributes.getValue("MultiZone-Kernel-Version");
				kernelArmVersion = attributes.getValue("MultiZone-Kernel-Arm-Version");
				configVersion = attributes.getValue("MultiZone-Config-Version");
				if (kernelVersion != null && configVersion != null) break;
			}
		} catch (IOException ignored) {}
	}

	/**
	 * Parses command line arguments.
	 * @param args The command line argument array as passed to main()
	 */
	public static void parse(String[] args) {
		String str;
		final List paths = new ArrayList();
		for(int i = 0; i < args.length; i++) {
			str = args[i];
			// Parse config
			if (str.startsWith("--config=") || str.startsWith("-c=") ||
					str.equals("--config") || str.equals("-c")) {
				configPath = optionValue(args, i);
				// Only the separate form takes the value from the next argument, and optionValue
				// cannot move this loop's index, so the value is skipped here.
				if (!str.contains("=")) i++;
			}
			// Parse kernel
			else if (str.startsWith("--kernel=") || str.startsWith("-k=") ||
					 str.equals("--kernel") || str.equals("-k")) {
				kernelPath = optionValue(args, i);
				if (!str.contains("=")) i++;
			}
			// Parse output
			else if (str.startsWith("--output=") || str.startsWith("-o=") ||
					 str.equals("--output") || str.equals("-o")) {
				outputPath = optionValue(args, i);
				if (!str.contains("=")) i++;
			}
			// Parse boot
			else if (str.startsWith("--boot=") || str.startsWith("-b=") ||
					 str.equals("--boot") || str.equals("-b")) {
				bootPath = optionValue(args, i);
				if (!str.contains("=")) i++;
			}
			// Parse bin
			else if (str.startsWith("--bin=") || str.startsWith("-x=") ||
					 str.equals("--bin") || str.equals("-x")) {
				binPath = optionValue(args, i);
				if (!str.contains("=")) i++;
			}
			// Parse arch
			else if (str.startsWith("--arch=") || str.startsWith("-a=") ||
					 str.equals("--arch") || str.equals("-a")) {
				final String arg = optionValue(args, i);
				if (!str.contains("=")) i++;
				try {
					// Dashes become underscores before matching the enum, so --arch=PFSC-LIM
					// selects PFSC_LIM. An unknown name exits with status 1.
					arch = Arch.valueOf(arg.replace('-', '_'));
				} catch (Exception ignored) {
					System.out.println("multizone: invalid option value '" + str + "'");
					System.out.println("Try 'java -jar multizone.jar -?' for more information.");
					System.exit(1);
				}
			}
			// Parse load
			else if (str.startsWith("--load=") || str.startsWith("-l=") ||
					 str.equals("--load") || str.equals("-l")) {
				final String arg = optionValue(args, i);
				if (!str.contains("=")) i++;
				try {
					// The first two characters are dropped unparsed, so the value needs a
					// two-character prefix such as 0x. The result is masked to 32 bits:
					// 0x1ffffffff gives 0xffffffff. Unparsable text exits with status 1.
					loadAddress = Long.parseLong(arg.substring(2), 16) & 0xffffffffL;
				} catch (Exception ignored) {
					System.out.println("multizone: invalid option value '" + str + "'");
					System.out.println("Try 'java -jar multizone.jar -?' for more information.");
					System.exit(1);
				}
			}
			// Parse quiet
			else if (str.equals("--quiet") || str.equals("-q")) {
				quiet = true;
			}
			// Parse verbose
			else if (str.equals("--verbose") || str.equals("-v")) {
				verbose = true;
			}
			// Parse help
			else if (str.equals("--help") || str.equals("-?")) {
				// Help and version exit with status 0 as soon as they are seen, so later arguments
				// are never parsed and the checks after the loop never run.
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
				System.out.println("Report bugs to <bug@acme.example>.");
				// Exit after help command
				System.exit(0);
			}
			// Parse version
			else if (str.equals("--version") || str.equals("-V")) {
				// Any version the manifests did not supply prints as null.
				System.out.println("MultiZone-Config-Version: " + configVersion);
				System.out.println("MultiZone-Kernel-Version: " + kernelVersion);
				System.out.println("MultiZone-Kernel-Arm-Version: " + kernelArmVersion);
				// Exit after version command
				System.exit(0);
			}
			// Parse unrecognized arguments and paths
			else if (str.startsWith("-")) {
				// Every other argument starting with a dash exits with status 1, so a zone path
				// cannot begin with one.
				System.out.println("multizone.jar: unrecognized option '" + str + "'");
				System.out.println("Try 'java -jar multizone.jar -?' for more information.");
				System.exit(1);
			} else {
				paths.add(str);
			}
		}

		// These checks run after the loop, so --arch may appear before or after --bin or --load.
		// On ARM, --bin replaces every positional path with the bin file and clears the config and
		// kernel paths. The bin file still goes through the extension check below, so it must end
		// in .elf or .out.
		if (binPath != null) {
			if (arch.architecture == Architecture.ARMV7M || arch.architecture == Architecture.ARMV8A) {
				configPath = null;
				kernelPath = null;
				paths.clear();
				paths.add(binPath);
			} else {
				System.out.println("Error: invalid --bin option for --arch=" + arch.architecture);
				System.exit(1);
			}
		}

		// --load is accepted only with --arch=PFSC_LIM.
		if (loadAddress != null && arch != Arch.PFSC_LIM) {
			System.out.println("Error: invalid --load option for --arch=" + arch.architecture);
			System.exit(1);
		}

		// Fail when zone paths are missing
		if (paths.size() > 0) {
			for(final Iterator it = paths.iterator(); it.hasNext(); ) {
				final String path = (String) it.next();
				if (path.endsWith(".hex") && (arch.architecture == Architecture.RV32 || arch.architecture == Architecture.RV32E || arch.architecture == Architecture.RV64) ||
					(path.endsWith(".elf") || path.endsWith(".out")) && (arch.architecture == Architecture.ARMV7M || arch.architecture == Architecture.ARMV8A)) {
					zones.add(path);
				} else {
					System.out.println("Error: " + path + " invalid file extension for --arch=" + arch.architecture);
					System.exit(1);
				}
			}
		} else {
			System.out.println("Usage: java -jar multizone.jar [OPTION...] file.hex... [-o file.hex]");
			System.out.println("Try 'java -jar multizone.jar -?' for more information.");
			System.exit(1);
		}
	}

	/**
	 * @return Configuration file path.
	 */
	public static String getConfigPath() {
		return configPath;
	}

	/**
	 * @return Kernel file path, null when not provided through command line.
	 */
	public static String getKernelPath() {
		return kernelPath;
	}

	/**
	 * @return Boot file path, null when not provided through command line.
	 */
	public static String getBootPath() {
		return bootPath;
	}

	/**
	 * @return Binary file path, null when not provided through command line.
	 */
	public static String getBinPath() {
		return binPath;
	}

	/**
	 * @return Output file path defaulting to multizone.hex.
	 */
	public static String getOutputPath() {
		return outputPath;
	}

	/**
	 * @return Target architecture.
	 */
	public static Arch getArch() {
		return arch;
	}

	/**
	 * @return Configuration version.
	 */
	public static String getConfigVersion() {
		return configVersion;
	}

	/**
	 * @return True when output is supressed.
	 */
	public static boolean isQuiet() {
		return quiet;
	}

	/**
	 * @return True when output verbose is enabled.
	 */
	public static boolean isVerbose() {
		return verbose;
	}

	/**
	 * @return Boot loader load address.
	 */
	public static Long getLoadAddress() {
		return loadAddress;
	}

	/**
	 * @return Immutable parsed zone paths.
	 */
	public static List getZones() {
		return Collections.unmodifiableList(zones);
	}

	/**
	 * @return Parsed arguments formatted as string.
	 */
	public static String describe() {
		final StringBuffer sb = new StringBuffer();
		// The config and kernel lines are left out when those paths are null.
		if (configPath != null) sb.append("config   ").append(configPath).append("\n");
		if (kernelPath != null) sb.append("kernel   ").append(kernelPath).append("\n");
		if (bootPath != null)   sb.append("boot     ").append(bootPath).append("\n");
		if (binPath != null)    sb.append("bin      ").append(binPath).append("\n");
		sb.append("output   ").append(outputPath).append("\n");
		sb.append("arch     ").append(arch).append("\n");
		sb.append("quiet    ").append(quiet).append("\n");
		sb.append("verbose  ").append(verbose).append("\n");
		// A missing load address does not throw here; Formatter renders a null argument as the
		// text null, upper-cased by %X.
		sb.append("load     ").append(String.format("0x%08X", loadAddress)).append("\n");
		sb.append("conf-ver ").append(configVersion).append("\n");
		sb.append("kern-ver ").append(kernelVersion).append("\n");
		sb.append("kern-arm ").append(kernelArmVersion).append("\n");
		sb.append("zones    ").append(zones.toString());
		return sb.toString();
	}

	/**
	 * @return option value after multizone.jar command line.
	 */
	private static String optionValue(String[] args, int i) {
		final String arg = args[i];
		String value = null;

		// Check both --option=value and --option value
		if (arg.contains("=") && !arg.endsWith("=")) {
			final int idx = arg.indexOf('=');
			value = arg.substring(idx + 1);
		} else if (i < args.length - 1) {
			// Only the local copy of i moves; the caller must skip the consumed argument itself.
			i++;
			value = args[i];
		}

		// Returns a non-null value or exits with status 1; the final return is never reached
		// because System.exit does not return.
		if (value != null) {
			return value;
		} else {
			System.out.println("multizone.jar: option requires an argument '" + arg + "'");
			System.out.println("Try 'java -jar multizone.jar -?' for more information.");
			System.exit(1);
			return null;
		}
	}

}
