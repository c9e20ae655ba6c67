@ A zone for the ARMv7-M tests: instructions an unprivileged zone can't run as meant, and literal
@ pool constants of the system control space that it loads and stores through, or only loads.
	.syntax unified
	.cpu cortex-m4
	.thumb
	.text
	.global _start
	.thumb_func
_start:
	cpsid i
	ldr r0, =0xE000ED04	@ ICSR: stored through, so redirected
	movs r1, #4
	str r1, [r0]
	mrs r2, primask
	msr primask, r2
	ldr r3, =0xE000E010	@ SysTick CTRL: only loaded, so left as it is
	cpsie i
	b _start
	.ltorg
	.data
counter:
	.word 1
