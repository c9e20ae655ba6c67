package com.seldedex.multizone;

/**
 * Target boards: core, register width, harts, PMP or MPU regions, PLIC and CLIC sources, the irq
 * numbers below irqCount, and where the built-in kernel image and its RAM sit.
 *
 * PLIC sources stop at 127 and ARMv7-M MPU regions at 8, as many as the kernel tables hold. On
 * PolarFire SoC the kernel runs on the E51 and the four U54 harts are configured by hart sections.
 */
public enum Arch {

	//          architecture          xlen harts pmp plic clic irq  kernel image  kernel RAM
	X300       (Architecture.RV32,    32,  1,    8,  0,   0,   32,  0x20400000L, 0x80000000L),
	E21        (Architecture.RV32,    32,  1,    4,  0,   127, 32,  0x40400000L, 0x80000000L),
	E31        (Architecture.RV32,    32,  1,    8,  127, 0,   32,  0x40400000L, 0x80000000L),
	FE310      (Architecture.RV32,    32,  1,    8,  52,  0,   32,  0x20010000L, 0x80000000L),
	S51        (Architecture.RV64,    64,  1,    8,  127, 0,   64,  0x40400000L, 0x80000000L),
	N22_ILM    (Architecture.RV32,    32,  1,    8,  0,   50,  32,  0x80000000L, 0x90000000L),
	N22_FLASH  (Architecture.RV32,    32,  1,    8,  0,   50,  32,  0x20000000L, 0x90000000L),
	/**
	 * 16 regions is the most that encodePmpTable's 16-entry cfg and addr arrays can hold.
	 */
	PFSC_LIM   (Architecture.RV64,    64,  4,    16, 127, 0,   64,  0x08000000L, 0x0A000000L),
	PFSC_ENVM  (Architecture.RV64,    64,  4,    16, 127, 0,   64,  0x20220000L, 0x08000000L),
	STM32F767  (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x08000000L, 0x20000000L),
	ATSAME70   (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x00400000L, 0x20400000L),
	IMXRT1020  (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x60000000L, 0x20000000L),
	EKRA6M3    (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x00000000L, 0x1FFE0000L),
	EKRA6M3FSP (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x00000000L, 0x1FFE0000L),
	GD32307    (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x08000000L, 0x20000000L),
	IMX8QM     (Architecture.ARMV7M,  32,  1,    8,  0,   0,   128, 0x1FFE0000L, 0x20000000L);

	final Architecture architecture;
	final int xlen;
	final int harts;
	final int pmpRegs;
	final int plicSourceCount;
	final int clicSourceCount;
	/**
	 * On RISC-V targets this equals xlen and on ARMv7-M it is 128, matching the per-zone irq mask
	 * width that HexFile writes.
	 */
	final int irqCount;
	/** Hart the kernel runs on; HexFile gives the DMA table to the zone that owns it as irq or clic source. */
	final int hartId = 0;
	/**
	 * Index 0 is the kernel image base and index 1 its RAM base, the same order kernelRegionSize
	 * uses.
	 */
	private final long[] kernelRegionBases;

	Arch(Architecture architecture, int xlen, int harts, int pmpRegs, int plicSourceCount,
			int clicSourceCount, int irqCount, long... kernelRegionBases) {
		this.architecture = architecture;
		this.xlen = xlen;
		this.harts = harts;
		this.pmpRegs = pmpRegs;
		this.plicSourceCount = plicSourceCount;
		this.clicSourceCount = clicSourceCount;
		this.irqCount = irqCount;
		this.kernelRegionBases = kernelRegionBases;
	}

	/**
	 * Every constant passes two bases, so this is 2 for all targets listed here.
	 */
	final int kernelRegionCount() {
		return kernelRegionBases.length;
	}

	final long kernelRegionBase(int i) {
		return kernelRegionBases[i];
	}

	/** 32K for the kernel image, 4K for its RAM. */
	final long kernelRegionSize(int i) {
		// Any index other than 0 is treated as the RAM region.
		return i == 0 ? 0x8000 : 0x1000;
	}
}
