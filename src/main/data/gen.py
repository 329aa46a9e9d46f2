#!/usr/bin/env python3
"""Turns the plain text data beside this file into the resources the game reads.

lang.txt   one string a line, every line an entry (\\n stands for a line break)  -> lang.dat (int count, writeUTF each)
art.txt    "name width height" a line                        -> name.png, blank placeholder art
music.txt  one track name a line                              -> name.mid, silent placeholder music
maps/      stage maps m<n>.txt and unit placements p<n>.txt  -> m<n>, p<n> (see maps/README.md)
Usage: gen.py OUTPUT_DIR
"""
import os, struct, sys, zlib

here = os.path.dirname(os.path.abspath(__file__))
out = sys.argv[1]
os.makedirs(out, exist_ok=True)


def data_lines(name, every=False):
    with open(os.path.join(here, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if every or (l.strip() and not l.startswith('#'))]


def write(name, data):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')  # modified UTF-8 equals UTF-8 for text without NUL or astral characters
    return struct.pack('>H', len(b)) + b


def png(w, h):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    rows = b''.join(b'\0' + b'\0' * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b'\0\0\0') + chunk(b'tRNS', b'\0') + chunk(b'IDAT', zlib.compress(rows))
            + chunk(b'IEND', b''))


def midi():
    track = b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


strings = [s.replace('\\n', '\n') for s in data_lines('lang.txt', True)]
write('lang.dat', struct.pack('>i', len(strings)) + b''.join(utf(s) for s in strings))
for line in data_lines('art.txt'):
    name, w, h = line.split()
    write(name + '.png', png(int(w), int(h)))
for name in data_lines('music.txt'):
    write(name + '.mid', midi())


def numbers(line):
    return [int(v) for v in line.split('#')[0].split()]


# maps/m<n>.txt: tile rows -> m<n> (width byte, height byte, the tiles row by row)
# maps/p<n>.txt: one unit a line -> p<n> (count byte, then the 29-byte record Unit.loadUnits reads)
for n in range(10):
    rows = [r for r in map(numbers, data_lines('maps/m%d.txt' % n)) if r]
    assert all(len(r) == len(rows[0]) and 0 <= min(r) and max(r) <= 36 for r in rows), 'm%d' % n
    write('m%d' % n, bytes([len(rows[0]), len(rows)] + sum(rows, [])))
    units = [u for u in map(numbers, data_lines('maps/p%d.txt' % n)) if u]
    write('p%d' % n, struct.pack('>b', len(units)) + b''.join(struct.pack('>15bib?8b', *u) for u in units))
