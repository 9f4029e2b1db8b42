#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources/zalviria/ from the plain-text inputs beside
this file: font.txt (glyphs), strings.txt (text ids) and levels.txt (x.scf). Layouts are those read by
TextBox.loadFont, getString, SpriteSheet and StageMap.load. Images are plain colour blocks.

Run from the project's root: python3 tools/mkdata.py
"""
import colorsys, os, re, shlex, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources", "zalviria")


def u16(v):
    return struct.pack("<H", v & 0xFFFF)


def s8(v):
    return struct.pack("<b", v)


def scaled(u):
    """What the game reads back for u: u * 118 / 100 with Java's truncation."""
    return int(u * 118 / 100)


def unscale(v):
    """The value to write so that the game reads back v (or the nearest it can)."""
    base = int(v * 100 / 118)
    return min(range(base - 2, base + 3), key=lambda u: (abs(scaled(u) - v), abs(u)))


def png(path, w, h, pixels):
    """pixels: dict (x, y) -> (r, g, b, a); the rest is transparent."""
    raw = b"".join(b"\0" + b"".join(bytes(pixels.get((x, y), (0, 0, 0, 0))) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
    data += chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    write(path, data)


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- font
def font():
    glyphs = {}
    for line in open(os.path.join(HERE, "font.txt")):
        if len(line.split()) == 7:
            glyphs[line[0]] = line[2:].split()
    pixels, ref = {}, u16(62)
    for i in range(62):
        rows = glyphs[chr(33 + i)]
        gx, gy = (i % 16) * 6, (i // 16) * 7
        for y, row in enumerate(rows):
            for x, c in enumerate(row):
                if c == "#":
                    pixels[(gx + x, gy + y)] = (0, 0, 0, 255)
        for y, row in enumerate(rows):
            for x, c in enumerate(row):
                if c == "#" and (gx + x + 1, gy + y + 1) not in pixels:
                    pixels[(gx + x + 1, gy + y + 1)] = (255, 255, 255, 255)
        ref += u16(i) + bytes([gx, gy, 6, 7])
    png("font1.png", 96, 28, pixels)
    write("font1.ref", ref)
    return glyphs


# ---------------------------------------------------------------- sprite sheets
def hue(i, n, s=0.6, v=0.9):
    r, g, b = colorsys.hsv_to_rgb(i / n, s, v)
    return (int(r * 255), int(g * 255), int(b * 255))


class Sheet:
    """Regions on one image, sprites of parts, animations of one sprite each."""

    def __init__(self, image_id):
        self.image_id, self.regions, self.sprites, self.anims = image_id, [], [], {}
        self.pixels, self.x, self.y, self.row = {}, 0, 0, 0

    def region(self, w, h, colour, digit=None, glyphs=None):
        if self.x + w > 250:
            self.x, self.y, self.row = 0, self.y + self.row + 2, 0
        sx, sy = self.x, self.y
        self.x += w + 2
        self.row = max(self.row, h)
        px, py, pw, ph = scaled(sx), scaled(sy), scaled(w), scaled(h)
        for y in range(ph):
            for x in range(pw):
                edge = x in (0, pw - 1) or y in (0, ph - 1)
                self.pixels[(px + x, py + y)] = tuple(c // 2 for c in colour) + (255,) if edge else colour + (255,)
        if digit is not None:
            for y, row in enumerate(glyphs[digit]):
                for x, c in enumerate(row):
                    if c == "#":
                        for d in range(4):
                            self.pixels[(px + pw // 2 - 5 + 2 * x + d % 2, py + ph // 2 - 6 + 2 * y + d // 2)] = (0, 0, 0, 255)
        self.regions.append((sx, sy, w, h))
        return len(self.regions) - 1

    def anim(self, n, parts):
        """parts: (region, x, y) in 176 units relative to the sprite's position."""
        self.sprites.append(parts)
        self.anims[n] = len(self.sprites) - 1

    def block(self, n, w, h, colour, centred=False, **kw):
        r = self.region(unscale(w), unscale(h), colour, **kw)
        self.anim(n, [(r, -unscale(w // 2) if centred else 0, -unscale(h // 2) if centred else 0)])

    def save(self, ref, chk, anm, png_path):
        data = u16(len(self.regions))
        for sx, sy, w, h in self.regions:
            data += u16(self.image_id) + bytes([sx, sy, w, h])
        write(ref, data)
        data = u16(len(self.sprites))
        for parts in self.sprites:
            data += s8(10) + s8(0) + s8(0) + s8(len(parts))
            for r, x, y in parts:
                data += u16(r) + s8(0) + u16(x) + u16(y)
        write(chk, data)
        count = max(self.anims) + 1
        data = u16(count)
        for n in range(count):
            data += u16(1) + s8(1) + u16(self.anims.get(n, 0))
        write(anm, data)
        w = max(x for x, y in self.pixels) + 1
        h = max(y for x, y in self.pixels) + 1
        png(png_path, w, h, self.pixels)


# Level sprites of the item sheet (x.*), besides the icons 0-21, 142, 143 and portraits 123-129
CHASER_L, CHASER_R, BLOCK_LOW, BLOCK_HIGH, TILE1 = 22, 23, 24, 25, 26
DOOR, NPC, THING, ROCK, PLANT, WATER, GATE, BOARD = 34, 35, 36, 37, 38, 39, 40, 41


def sheets(glyphs):
    items = Sheet(3)
    for n in list(range(22)) + [142, 143]:
        items.block(n, 27, 27, hue(n % 24, 24))
    for k, n in enumerate([123, 124, 125, 126, 128]):
        items.block(n, 16, 16, hue(k, 5, 0.4, 0.7), centred=True)
    items.block(129, 12, 12, (230, 40, 40), centred=True)
    body = items.region(unscale(24), unscale(30), (90, 60, 40))
    eye = items.region(unscale(6), unscale(6), (255, 255, 255))
    items.anim(CHASER_L, [(body, 0, 0), (eye, unscale(2), unscale(4))])
    items.anim(CHASER_R, [(body, 0, 0), (eye, unscale(16), unscale(4))])
    items.block(BLOCK_LOW, 48, 18, (60, 160, 60))
    items.block(BLOCK_HIGH, 48, 18, (200, 60, 50))
    for t in range(8):
        items.block(TILE1 + t, 24, 24, hue(t, 8, 0.35, 1.0), digit=str(t + 1), glyphs=glyphs)
    for n, (w, h, c) in {DOOR: (20, 32, (120, 80, 40)), NPC: (16, 30, (70, 90, 200)),
                         THING: (16, 16, (200, 170, 60)), ROCK: (30, 26, (120, 120, 120)),
                         PLANT: (24, 20, (50, 140, 60)), WATER: (44, 16, (60, 120, 220)),
                         GATE: (28, 30, (90, 70, 60)), BOARD: (20, 20, (230, 230, 230))}.items():
        items.block(n, w, h, c)
    items.save("x.ref", "x.chk", "x.anm", "3.png")

    chars = Sheet(0)
    eye = chars.region(unscale(4), unscale(4), (20, 20, 20))
    for c in range(4):
        body = chars.region(unscale(20), unscale(45), hue(c, 4, 0.5, 0.95))
        at = (body, -unscale(10), -unscale(45))
        chars.anim(3 * c, [at])
        chars.anim(3 * c + 1, [at, (eye, -unscale(8), -unscale(40))])
        chars.anim(3 * c + 2, [at, (eye, unscale(4), -unscale(40))])
    for c, n in enumerate([17, 16, 12, 18]):
        chars.block(n, 16, 16, hue(c, 4, 0.5, 0.95), centred=True)
    r = chars.region(unscale(26), unscale(26), (160, 110, 60))
    chars.anim(13, [(r, -unscale(26), 0)])
    chars.block(14, 28, 28, (240, 230, 200))
    r = chars.region(176, unscale(33), (240, 230, 200))
    chars.anim(15, [(r, -unscale(104), -unscale(33))])
    chars.save("chars/Anim.ref", "chars/Anim.chk", "chars/Anim.anm", "chars/0.png")


# ---------------------------------------------------------------- strings and levels
def read_strings():
    strings = {}
    for line in open(os.path.join(HERE, "strings.txt"), encoding="utf-8"):
        m = re.match(r"(\d+) (.*)", line.rstrip("\n"))
        if m:
            strings[int(m.group(1))] = m.group(2)
    return strings


def text_id(strings, text):
    for i, s in strings.items():
        if s == text:
            return i
    i = next(i for i in range(3, 385) if i not in strings)
    strings[i] = text
    return i


def levels(strings):
    level, data = None, {}
    for line in open(os.path.join(HERE, "levels.txt"), encoding="utf-8"):
        words = shlex.split(line, comments=True)
        if not words:
            continue
        if words[0] == "level":
            level = data[int(words[1])] = {"el": [], "nodes": []}
            continue
        level["nodes" if words[0] in ("grid", "node", "edge") else "el"].append(words)
    out = {}
    for n, lv in data.items():
        nodes, edges = [], []
        for w in lv["nodes"]:
            if w[0] == "grid":
                cols, rows, x0, y0, dx, dy = map(int, w[1:7])
                for i in range(cols * rows):
                    nodes.append([x0 + dx * (i % cols), y0 + dy * (i // cols), 0])
                    if i % cols:
                        edges.append((i - 1, i))
                    if i >= cols:
                        edges.append((i - cols, i))
            elif w[0] == "edge":
                for chain in w[1:]:
                    p = [int(v) for v in chain.split("-")]
                    edges += list(zip(p, p[1:]))
            else:
                nodes.append([int(w[1]), int(w[2]), int(w[3]) if len(w) > 3 else 0])
        elements = []
        for w in lv["el"]:
            if w[0] == "blank":
                elements += [[2, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, -1]] * int(w[1])
                continue
            kind, args, opts, hover = w[0], [], {}, None
            for a in w[1:]:
                if "=" in a:
                    k, v = a.split("=", 1)
                    opts[k] = v
                elif re.match(r"^@?-?\d+$|^0x", a):
                    args.append(a)
                else:
                    hover = a
            if kind == "bg":
                kind, args = "fill", ["0", "0", "206", "206", args[0]]
            num = lambda k, d: int(opts[k], 0) if k in opts else d
            tx = num("tx", text_id(strings, hover) if hover is not None else 0)
            if kind == "spr":
                anim, pos, wd, ht = args[0], args[1:-2], int(args[-2]), int(args[-1])
                x, y = place(nodes, pos, wd, ht)
                el = [0, num("f", 3), x, y, int(anim), wd, ht, 0, num("t", -1), tx, num("fi", 0), num("e", -1)]
            elif kind == "text":
                al = {"c": 0, "l": 2, "r": 1}[opts.get("al", "c")]
                el = [1, num("f", 1), int(args[0]), int(args[1]), 0, al, num("wrap", 0), 0, -1, tx, num("fi", 0), -1]
            else:
                at = 1 if args[0].startswith("@") else 2
                wd, ht = int(args[at]), int(args[at + 1])
                x, y = place(nodes, args[:at], wd, ht)
                colour = int(args[at + 2], 0) if len(args) > at + 2 else 0
                el = [2, num("f", 5 if kind == "fill" else 2), x, y, 0, wd, ht, colour, num("t", -1),
                      1 if kind == "fill" else tx, num("fi", 0), num("e", -1)]
            elements.append(el)
        out[n] = (elements, nodes, edges)
    return out


def place(nodes, pos, wd, ht):
    """x y, or @n: centred over node n with its foot 6 px above it."""
    if pos[0].startswith("@"):
        nx, ny, _ = nodes[int(pos[0][1:])]
        return nx - wd // 2, ny - ht - 6
    return int(pos[0]), int(pos[1])


def scf(lv):
    body = b""
    offsets = []
    for n in range(27):
        offsets.append(2 + 2 * 27 + len(body))
        elements, nodes, edges = lv.get(n, ([], [], []))
        body += u16(len(elements))
        for t, f, x, y, fr, w, h, c, trig, tx, fi, ext in elements:
            if t in (2, 3, 4):
                w, h = unscale(w), unscale(h)
            body += b"".join(u16(v) for v in (t, f, unscale(x), unscale(y), fr, w, h, c, trig, tx, fi, ext))
        assert len(nodes) < 128 and len(edges) < 128, n
        body += s8(len(nodes))
        for x, y, d in nodes:
            body += u16(unscale(x)) + u16(unscale(y)) + s8(d)
        body += s8(len(edges))
        for a, b in edges:
            body += s8(a) + s8(b)
    write("x.scf", u16(27) + b"".join(u16(o) for o in offsets) + body)


def strings_res(strings):
    offsets, text = b"", b""
    for i in range(385):
        offsets += u16(len(text))
        text += strings.get(i, "").encode("latin-1") + b"\0"
    assert len(offsets) + len(text) <= 14039
    write("strings.res", offsets + text)


def midi(path, note, ticks):
    track = b"\x00\x90" + bytes([note, 90]) + bytes([0x81, ticks & 0x7F]) + b"\x80" + bytes([note, 0]) + b"\x00\xff\x2f\x00"
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    glyphs = font()
    sheets(glyphs)
    strings = read_strings()
    scf(levels(strings))
    strings_res(strings)
    png("cursor.png", 7, 7, {(x, y): (0, 0, 0, 255) if x in (0, 6) or y in (0, 6) else (255, 60, 60, 255)
                             for x in range(7) for y in range(7) if x <= 6 - y or x == 0 or y == 0})
    midi("soundtrack.mid", 60, 192)
    midi("sound1.mid", 72, 48)


if __name__ == "__main__":
    main()
