#!/usr/bin/env python3
"""Builds the game's resource packs from the readable sources beside this file.

    python3 packs.py SOURCE_DIR OUT_DIR

SOURCE_DIR/packs/NAME/ becomes the classpath resource /NAME. Each file INDEX.EXT in it is entry INDEX of the
pack (indices with no file are empty entries; a file FIRST-LAST.EXT serves each entry of that range, and a file of
one index overrides a range); EXT says how its text turns into bytes. Every pack is, big-endian:
int N, then N+1 int offsets counted from the end of the offset table, then the entries.
Lines are split on whitespace; '#' starts a comment.
  .tbl   IntTable: one row of integers a line; the column count is the longest row (short rows end in 0s),
         each column takes the narrowest width (1, 2 or 4 bytes) that holds its values.
  .ui    screen layout: 'ELEMENT TYPE X Y FIELD5 FIELD6 ...', elements in order; a gap of element numbers
         is filled with hidden 205 records. Fields not given are 0, except 205's [7] 255, [17] -1 and [19] 255.
  .str   text chunk: 'INDEX text' (\\n stands for a new line); stored as short count, then per string a
         short byte length and its UTF-8 bytes, for indices 0..highest.
  .hex   bytes written as hexadecimal pairs.
  .wav   silence: the line gives its length in ms; written as a 8 kHz 8-bit mono RIFF/WAVE clip.
  .fill  repeated values: each line 'COUNT WIDTH VALUE' gives COUNT values of WIDTH (1, 2 or 4) bytes.
  .spr   sprite (ImageScaler's format), blank: every box is flat, in a muted colour picked from the entry index,
         shaded by box size (palette 1 is grey, further palettes other hues). Lines:
           palettes N          palette count (default 1)
           alpha A             opacity 0..255 of the boxes (default 255)
           frame W H X Y [N]   N frames (default 1), each one W x H box at X, Y from the anchor; hit rect 0 = the box
           box W H X Y         one more box of the last frame (its first box is the marker point)
           rect X Y W H        one more hit or clip rect of the last frame
           anims N MS          N animations; animation i shows frame i (modulo the frame count) for MS ms
SOURCE_DIR/images/NAME.png.size ('WIDTH HEIGHT') becomes a blank, transparent image /NAME.png.
"""
import colorsys, os, struct, sys, zlib

# Body slots of each layout record type, after the 8-byte header, as (width, count): GameSetup's readers.
BODIES = {201: [(2, 2), (1, 5)], 202: [(2, 2), (1, 6)], 203: [(2, 2), (1, 10)],
          204: [(2, 2), (1, 6), (2, 3), (1, 3)], 205: [(1, 8), (2, 5), (1, 5)], 206: [(1, 1), (2, 2), (1, 7)],
          207: [(1, 13)], 208: [(1, 1)], 209: [(1, 7)]}


def lines(path):
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                yield line


def put(width, value):
    return struct.pack('>' + {1: 'B', 2: 'H', 4: 'I'}[width], value & ((1 << 8 * width) - 1))


def table(path):
    rows = [[int(v, 0) for v in line.split()] for line in lines(path)]
    cols = max(len(r) for r in rows) if rows else 0
    rows = [r + [0] * (cols - len(r)) for r in rows]
    widths = []
    for c in range(cols):
        lo, hi = min(r[c] for r in rows), max(r[c] for r in rows)
        widths.append(1 if -128 <= lo and hi <= 127 else 2 if -32768 <= lo and hi <= 32767 else 4)
    out = struct.pack('>ii', len(rows), cols) + bytes(widths)
    for r in rows:
        out += b''.join(put(w, v) for w, v in zip(widths, r))
    return out


def record(kind, values):
    slots = sum(n for _, n in BODIES[kind])
    fields = values[3:] + [None] * (slots - len(values[3:]))
    if kind == 205:
        for slot, default in ((7, 255), (17, -1), (19, 255)):
            if fields[slot - 5] is None:
                fields[slot - 5] = default
    fields = [0 if v is None else v for v in fields]
    out = put(1, kind) + put(2, 0) + put(2, values[1]) + put(2, values[2]) + put(1, 0)
    i = 0
    for width, count in BODIES[kind]:
        for _ in range(count):
            out += put(width, fields[i])
            i += 1
    return out


def layout(path):
    out, expected = b'', 0
    for line in lines(path):
        v = [int(x, 0) for x in line.split()]
        while expected < v[0]:
            out += record(205, [205, 0, 0])
            expected += 1
        if v[0] != expected:
            sys.exit('%s: element %d out of order' % (path, v[0]))
        out += record(v[1], v[1:])
        expected += 1
    return out


def chunk(path):
    texts = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if line.strip() and not line.startswith('#'):
                index, _, text = line.partition(' ')
                texts[int(index)] = text.replace('\\n', '\n')
    count = max(texts) + 1 if texts else 0
    out = struct.pack('>h', count)
    for i in range(count):
        data = texts.get(i, '').encode('utf-8')
        out += struct.pack('>h', len(data)) + data
    return out


def silence(path):
    samples = 8 * int(next(lines(path)))
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


def hexbytes(path):
    return bytes(int(v, 16) for line in lines(path) for v in line.split())


def fill(path):
    return b''.join(put(int(w), int(v, 0)) * int(n) for n, w, v in (line.split() for line in lines(path)))


def sprite(path, index):
    palettes, alpha, frames, anims = 1, 255, [], []
    for line in lines(path):
        word, v = line.split()[0], [int(x, 0) for x in line.split()[1:]]
        if word == 'palettes':
            palettes = v[0]
        elif word == 'alpha':
            alpha = v[0]
        elif word == 'frame':
            frames += [([v[:4]], [v[2:4] + v[:2]]) for _ in range(v[4] if len(v) > 4 else 1)]
        elif word == 'box':
            frames[-1][0].append(v)
        elif word == 'rect':
            frames[-1][1].append(v)
        elif word == 'anims':
            anims = [(i % len(frames), v[1]) for i in range(v[0])]
    sizes = sorted({(b[0], b[1]) for boxes, _ in frames for b in boxes})
    def argb(p, m):
        rgb = colorsys.hsv_to_rgb((index * .618034 + (.2 * p if p > 1 else 0)) % 1, .35, .75 - .12 * (m % 3))
        return alpha << 24 | sum(int((sum(rgb) / 3 if p == 1 else c) * 255) << 8 * (2 - i) for i, c in enumerate(rgb))
    out = put(2, len(sizes)) + b''.join(put(2, w) + put(2, h) for w, h in sizes)
    out += put(1, palettes) + b''.join(put(4, argb(p, m)) for p in range(palettes) for m in range(len(sizes)))
    boxes = [b for bs, _ in frames for b in bs]
    out += put(2, len(boxes)) + b''.join(put(2, sizes.index((w, h))) + put(2, x) + put(2, y) + put(1, 0) for w, h, x, y in boxes)
    out += put(2, len(frames))
    start = 0
    for bs, rects in frames:
        out += put(2, start) + put(1, len(bs)) + put(1, len(rects)) + b''.join(put(2, n) for r in rects for n in r)
        start += len(bs)
    out += put(2, len(anims)) + b''.join(put(2, f) + put(2, ms) + put(2, 0) + put(2, 0) + put(1, 0) for f, ms in anims)
    return out + put(2, len(anims)) + b''.join(put(2, i) + put(1, 1) for i in range(len(anims)))


KINDS = {'.tbl': table, '.ui': layout, '.str': chunk, '.hex': hexbytes, '.wav': silence, '.fill': fill, '.spr': sprite}


def pack(folder):
    entries = {}
    for name in sorted(os.listdir(folder), key=lambda name: '-' not in name):
        index, ext = os.path.splitext(name)
        if ext in KINDS:
            first, _, last = index.partition('-')
            for i in range(int(first), int(last or first) + 1):
                path = os.path.join(folder, name)
                entries[i] = sprite(path, i) if ext == '.spr' else KINDS[ext](path)
    count = max(entries) + 1 if entries else 0
    offsets, pos = [], 0
    for i in range(count):
        offsets.append(pos)
        pos += len(entries.get(i, b''))
    offsets.append(pos)
    return struct.pack('>i', count) + b''.join(struct.pack('>i', o) for o in offsets) + b''.join(
        entries.get(i, b'') for i in range(count))


def blank_png(path):
    width, height = [int(v) for v in next(lines(path)).split()]
    rows = b''.join(b'\0' + b'\0' * 4 * width for _ in range(height))
    def part(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + part(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + part(b'IDAT', zlib.compress(rows)) + part(b'IEND', b''))


def main(source, out):
    os.makedirs(out, exist_ok=True)
    images = os.path.join(source, 'images')
    for name in sorted(os.listdir(images)):
        with open(os.path.join(out, name[:-len('.size')]), 'wb') as f:
            f.write(blank_png(os.path.join(images, name)))
    root = os.path.join(source, 'packs')
    for name in sorted(os.listdir(root)):
        with open(os.path.join(out, name), 'wb') as f:
            f.write(pack(os.path.join(root, name)))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
