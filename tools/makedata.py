#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources/.

Inputs: tools/data/ (levels.txt, npc.txt, *.s scripts). Art is flat-colour
placeholder PNGs. Run: python3 tools/makedata.py
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'data')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

RED, GREEN, BLUE, YELLOW = (220, 40, 40), (40, 180, 60), (50, 90, 220), (235, 210, 40)
HELPER, WHITE, PANEL = (225, 225, 225), (255, 255, 255), (48, 48, 48)
FLOOR, WALL = (150, 150, 150), (70, 70, 70)
COLOURS = [('red', RED), ('green', GREEN), ('blue', BLUE), ('yellow', YELLOW), ('helper', HELPER)]
DIGITS = [(255, 255 - 18 * k, 60 + 19 * k) for k in range(10)]  # one flat shade per digit


def sh(*v):
    return struct.pack('>%dh' % len(v), *v)


def utf(s):  # DataOutputStream.writeUTF (no NUL or non-BMP characters used)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(w, h, cells):
    """w x h palette PNG split into len(cells) equal vertical stripes, one flat colour each."""
    pal = list(dict.fromkeys(cells))
    cw = w // len(cells)
    row = bytes([0] + [pal.index(cells[min(x // cw, len(cells) - 1)]) for x in range(w)])

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in pal))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def midi():
    ev = b'\x00\xc0\x00'  # program 0
    for n in (60, 64, 67, 72):
        ev += b'\x00\x90' + bytes([n, 100]) + b'\x60\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(ev)) + ev)


class At:
    """Animation (.at) builder; clips are registered per image as parts use them."""

    def __init__(self, *images):
        self.images, self.clips = list(images), [[] for _ in images]
        self.sets, self.actions = [], []

    def fs(self, parts, body=(-10, -10, 20, 20), atk=None):
        """parts: (x, y, image index, (left, top, w, h)); returns the frame set index."""
        ps = []
        for x, y, i, c in parts:
            if c not in self.clips[i]:
                self.clips[i].append(c)
            ps.append((x, y, self.clips[i].index(c), i))
        self.sets.append((ps, atk, body))
        return len(self.sets) - 1

    def data(self):
        out = sh(len(self.images)) + b''.join(utf(n) for n in self.images) + sh(len(self.actions))
        for tables in self.actions:
            out += sh(len(tables))
            for t in tables:  # entry = frameSet*100 + ticks
                out += sh(len(t), *[f * 100 + k for f, k in t])
        for cl in self.clips:
            out += sh(len(cl))
            for l, t, w, h in cl:
                out += struct.pack('>ih', w * 1000000 + t * 1000 + l, h)
        out += sh(len(self.sets))
        for ps, atk, body in self.sets:
            out += sh(len(ps))
            for x, y, c, i in ps:
                out += struct.pack('>hhbhh', x, y, 0, c, i)
            out += struct.pack('>?', atk is not None) + (sh(*atk) if atk else b'') + sh(*body)
        return out


def sq(x, y, i, s):  # an s x s square of image i's top-left corner at (x, y)
    return (x, y, i, (0, 0, s, s))


def dot(x, y):  # 1x1 panel clip: a part that only marks a position
    return (x, y, 0, (0, 0, 1, 1))


def animations():
    a = {}
    for n, (name, _) in enumerate(COLOURS, 1):  # box1..box5: 18x18, selected 20x20
        t = At(name + '.png')
        f0 = t.fs([(-9, -9, 0, (1, 1, 18, 18))])
        f1 = t.fs([(-10, -10, 0, (0, 0, 20, 20))])
        t.actions = [[[(f0, 1)], [(f1, 1)]]]
        a['box%d.at' % n] = t
        if n < 5:  # flag1..flag4: 10x10, covered by a box standing on it
            t = At(name + '.png')
            t.actions = [[[(t.fs([(-5, -5, 0, (5, 5, 10, 10))]), 1)]]]
            a['flag%d.at' % n] = t
    t = a['cur.at'] = At('mark.png')  # selection marker: corner squares plus one above
    sets = [t.fs([sq(-d, -d, 0, 4), sq(d - 4, -d, 0, 4), sq(-d, d - 4, 0, 4),
                  sq(d - 4, d - 4, 0, 4), sq(-2, -d - 6, 0, 4)]) for d in (14, 15)]
    t.actions = [[[(s, 4) for s in sets]]]
    big = (-80, -60, 160, 120)
    t = a['infor.at'] = At('panel.png')  # hollow frame so the board stays visible
    t.actions = [[[(t.fs([(-80, -60, 0, (0, 0, 160, 3)), (-80, 57, 0, (0, 0, 160, 3)),
                          (-80, -60, 0, (0, 0, 3, 120)), (77, -60, 0, (0, 0, 3, 120))], big), 1)]]]
    t = a['gameMenu.at'] = At('panel.png', 'mark.png')
    empty, small = t.fs([], big), t.fs([(-40, -30, 0, (0, 0, 80, 60))], big)
    full = (-80, -60, 0, (0, 0, 160, 120))
    whole = t.fs([full], big)
    rows = [t.fs([full] + [sq(x, -52 + 19 * i, 1, 8) for x in range(-64, 64, 8)], big) for i in range(6)]
    t.actions = [[[(empty, 1)]], [[(small, 2), (whole, 2)]], [[(r, 1)] for r in rows],
                 [[(whole, 2), (small, 2)]]]
    t = a['ok.at'] = At(*[c[0] + '.png' for c in COLOURS[:4]])  # table = colour - 1
    tables = []
    for c in range(4):
        sets = [t.fs([sq(-d, -d, c, 4), sq(d - 4, -d, c, 4), sq(-d, d - 4, c, 4), sq(d - 4, d - 4, c, 4)],
                     atk=(-d, -d, 2 * d, 2 * d)) for d in (12, 16, 20)]
        tables.append([(s, 2) for s in sets])
    t.actions = [tables]
    t = a['win.at'] = At('panel.png', 'mark.png')
    intro = []
    for k in range(14):  # growing panel
        w, h = 160 * (k + 1) // 15, 120 * (k + 1) // 15
        intro.append((t.fs([(-w // 2, -h // 2, 0, (0, 0, w, h))], big), 1))
    last = t.fs([full, sq(-80, -60, 1, 8), sq(72, -60, 1, 8), sq(-80, 52, 1, 8), sq(72, 52, 1, 8),
                 sq(-34, -16, 1, 4), dot(-20, -20), dot(-20, 0), sq(-34, 4, 1, 4)], big)
    t.actions = [[intro, [(last, 1)]]]
    t = a['start.at'] = At('mark.png')  # rating r shows r+1 squares
    sets = [t.fs([sq(-16 + 12 * i, 0, 0, 8) for i in range(k)]) for k in range(4)]
    t.actions = [[[(sets[k], 3) for k in range(r + 2)] for r in range(3)]]
    t = a['par1.at'] = At('mark.png')
    t.actions = [[[(t.fs([sq(-s // 2, -s // 2, 0, s)]), 2) for s in (4, 2, 1)]]]
    t = a['par2.at'] = At('mark.png')
    t.actions = [[[(t.fs([sq(-3, -3, 0, 2), sq(1, 1, 0, 2)]), 3), (t.fs([sq(-4, -4, 0, 1), sq(3, 3, 0, 1)]), 3)]]]
    m = {}
    t = m['choice.at'] = At('mark.png')  # cursor, with the attack box the pick test needs
    t.actions = [[[(t.fs([sq(-3, -3, 0, 6)], (-3, -3, 6, 6), (-2, -2, 4, 4)), 1)]]]
    t = m['title.at'] = At('panel.png', 'mark.png')  # HUD; parts 5, 6, 7 only mark positions
    bar = (0, 0, 80, 36)
    t.actions = [[[(t.fs([(-120, 2, 0, bar), (-40, 2, 0, bar), (40, 2, 0, bar), sq(-100, 5, 1, 4),
                          sq(-30, 5, 1, 4), dot(-100, 4), dot(-30, 4), dot(30, 4)],
                         (-120, 0, 240, 40)), 1)]]]
    t = m['change.at'] = At('mark.png')  # table k = k boxes matched
    t.actions = [[[(t.fs([sq(-26 + 6 * i, 0, 0, 4) for i in range(k)], (-26, 0, 24, 4)), 1)] for k in range(5)]]
    return a, m


def read(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return f.read()


def script(text):
    lines = text.strip('\n').split('\n')
    assert all(l.strip() for l in lines), 'blank script line'
    return ('\ufeff' + '\r'.join(l.rstrip() for l in lines)).encode('utf-8')


def levels():
    """levels.txt: 'level N par P' then 16 rows of 12 cells; ';' lines are comments."""
    lv, cur = [], None
    for line in read('levels.txt').splitlines():
        if line.startswith(';') or not line.strip():
            continue
        if line.startswith('level'):
            _, n, _, p = line.split()
            cur = (int(n), int(p), [])
            lv.append(cur)
        else:
            cur[2].append(line.strip())
    return lv


def tilemap(n, par, rows):
    assert len(rows) == 16 and all(len(r) == 12 for r in rows), 'level %d size' % n
    tiles = bytes(0xFE if ch == '#' else 1 for r in rows for ch in r)  # -2 wall, 1 floor
    ents = sorted((('RGBYHrgby'.index(ch), y, x) for y, r in enumerate(rows)
                   for x, ch in enumerate(r) if ch not in '#.'))
    out = utf('tile') + bytes([12, 16, 20, 20, 1]) + tiles + bytes(len(tiles)) + b'\x00'
    out += bytes([len(ents)])
    for k, y, x in ents:
        out += bytes([y, x]) + utf(str(k + 1))
    return out + sh(par) + utf('level %d' % n)


def npc_table():
    rows = [l.split(None, 3) for l in read('npc.txt').splitlines() if l and l[0] != '#']
    out = struct.pack('>bh', 5, len(rows)) + bytes([1, 0, 0, 1, 1]) + bytes([2]) + bytes(5) + bytes([1, 2])
    out += b''.join(bytes([i, int(k), int(c)]) for i, (k, c, _, _) in enumerate(rows))
    return out + utf(''.join(r[3] + '^' + r[2] + '^' for r in rows))


def archive(entries):
    body = struct.pack('>i', len(entries))
    for name, data in entries:
        body += utf(name) + struct.pack('>i', len(data)) + data
    return struct.pack('>i', 10 * len(body)) + body


def ppm(text):
    raw = b'\x00' + utf(text)  # LZSS with literals only: flag 0xFF before every 8 bytes
    return b''.join(b'\xff' + raw[i:i + 8] for i in range(0, len(raw), 8))


def main():
    res = os.path.join(OUT, 'res')
    os.makedirs(res, exist_ok=True)
    files = {'ppm.o': ppm('LX_Box|011^LX^MM^1^true^0^0^0^box^')}
    r = {c[0] + '.png': png(20, 20, [c[1]]) for c in COLOURS}
    r.update({'mark.png': png(8, 8, [WHITE]), 'panel.png': png(160, 120, [PANEL]),
              'sure.png': png(128, 24, [(40, 140, 60), (160, 50, 50)]), 'buy.png': png(32, 16, [(200, 160, 40)]),
              'alert.png': png(16, 16, [(230, 120, 30)]), 'num.png': png(80, 12, DIGITS),
              'lv.png': png(48, 48, [(90, 120, 170)]), 'music.mid': midi()})
    anims, main_anims = animations()
    r.update((k, v.data()) for k, v in anims.items())
    files.update(('res/' + k, v) for k, v in r.items())
    m = [('tile.png', png(40, 20, [FLOOR, WALL])),
         ('show.png', png(60, 20, [(165, 165, 165), (158, 158, 158), (172, 172, 172)])),
         ('level.png', png(80, 10, DIGITS))]
    m += [(k, v.data()) for k, v in main_anims.items()]
    m.append(('main.s', script(read('main.s'))))
    for n, par, rows in levels():
        s = read('%d.s' % n) if os.path.exists(os.path.join(DATA, '%d.s' % n)) else '%d.s\n-1000:/%d.map' % (n, n)
        m += [('%d.s' % n, script(s)), ('%d.map' % n, tilemap(n, par, rows))]
    files['main.z1'] = archive(m)
    files['config.z1'] = archive([('ini.s', script(read('ini.s')))])
    files['data.z1'] = archive([('Npc.xls', npc_table())])
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-22s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
