#!/usr/bin/env python3
"""Stand-in for the MSR206 magnetic-stripe reader/writer, which is a device and not here.

Opens a pseudo-terminal, links it at PORT, and answers the reader's commands on it:
communication test, coercivity, read and write. The card is kept in CARD,
one line per track, and counts as swiped at once.

Usage: msr206.py PORT CARD
"""
import os, pty, sys, tty

ESC, FS = b"\x1b", b"\x1c"
port, card = sys.argv[1], sys.argv[2]


def load():
	"""The card's three tracks, blank where nothing is written."""
	tracks = open(card).read().splitlines() if os.path.exists(card) else []
	return (tracks + ["", "", ""])[:3]


master, slave = pty.openpty()
tty.setraw(slave)
if os.path.lexists(port):
	os.remove(port)
os.symlink(os.ttyname(slave), port)

buf = b""
while True:
	buf += os.read(master, 1024)
	while len(buf) >= 2:
		if buf[:1] != ESC:
			buf = buf[1:]
			continue
		cmd = buf[1:2]
		if cmd == b"w":		# ESC w ESC s, then ESC 0x0n and data for each track, then ? FS
			end = buf.find(b"?" + FS)
			if end < 0:
				break
			tracks = load()
			for part in buf[4:end].split(ESC)[1:]:
				tracks[part[0] - 1] = part[1:].decode()
			with open(card, "w") as f:
				f.write("\n".join(tracks) + "\n")
			os.write(master, ESC + b"0")
			buf = buf[end + 2:]
			continue
		buf = buf[2:]
		if cmd == b"e":		# communication test
			os.write(master, ESC + b"y")
		elif cmd in (b"x", b"y"):		# hi-co, low-co
			os.write(master, ESC + b"0")
		elif cmd == b"r":		# read: each track with its sentinels, then the status
			tracks = load()
			out = ESC + b"s"
			for n, data in enumerate(tracks):
				out += ESC + bytes([n + 1])
				if data:
					out += (b"%" if n == 0 else b";") + data.encode() + b"?"
			out += b"?" + FS + ESC + (b"0" if any(tracks) else b"1")
			os.write(master, out)
