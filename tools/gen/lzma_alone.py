"""Packs stdin into an LZMA "alone" stream on stdout, with the real unpacked size in its header.

SOFD's packed files need it (GenSofd runs it for each file): the module's reader takes the size
from header bytes 5-8 and stops there, and Python's encoder writes -1 (unknown) in its place.
"""
import lzma
import struct
import sys

raw = sys.stdin.buffer.read()
packed = bytearray(lzma.compress(raw, format=lzma.FORMAT_ALONE))
packed[5:13] = struct.pack('<Q', len(raw))
sys.stdout.buffer.write(packed)
