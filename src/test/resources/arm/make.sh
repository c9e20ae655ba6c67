#!/bin/sh
# Remakes the ELF fixtures; needs Debian's binutils-arm-none-eabi. The build does not run it.
set -e
cd "$(dirname "$0")"
link() { arm-none-eabi-ld -z max-page-size=4 -T zone.ld --defsym TEXT=$2 --defsym DATA=$3 -e _start -o $1.elf $4.o; }
arm-none-eabi-as -o zone.o zone.s
arm-none-eabi-as -o bad.o bad.s
link zone1 0x08010000 0x20010000 zone
link zone2 0x08020000 0x20014000 zone
link zone3 0x08030000 0x20018000 zone
link boot 0x08040000 0x2001C000 zone
link bad 0x08010000 0x20010000 bad
rm -f zone.o bad.o
