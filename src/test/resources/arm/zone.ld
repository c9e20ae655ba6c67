/* Code at TEXT, data run at DATA and loaded right after the code. */
SECTIONS
{
	.text TEXT : { *(.text) }
	.data DATA : AT(ADDR(.text) + SIZEOF(.text)) { *(.data) }
}
