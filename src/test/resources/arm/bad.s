@ A zone that stores through an ICSR pointer and also spills it to the stack.
	.syntax unified
	.cpu cortex-m4
	.thumb
	.text
	.global _start
	.thumb_func
_start:
	ldr r0, =0xE000ED04
	movs r1, #4
	str r1, [r0]
	ldr r0, =0xE000ED04
	str r0, [sp]
	nop
	b _start
	.ltorg
