#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources/res/ (deterministic, standard library only).

Run from anywhere: python3 tools/gen_data.py
Layouts follow the loaders in src/main/java/unnamed (Resource.load header, the parseData methods,
the design-table loaders, the scene reader). All values are big-endian (java.io.DataInput).
"""
import math
import os
import shutil
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')


# ---------------------------------------------------------------- low-level writers

def u8(v):
    return struct.pack('>B', v & 0xFF)


def i8(v):
    return struct.pack('>b', v)


def i16(v):
    return struct.pack('>h', v)


def u16(v):
    return struct.pack('>H', v)


def i32(v):
    return struct.pack('>i', v)


def boolean(v):
    return b'\x01' if v else b'\x00'


def utf(s):
    """java.io.DataOutput.writeUTF (modified UTF-8; the texts here have no NUL or astral chars)."""
    b = s.encode('utf-8')
    return u16(len(b)) + b


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- PNG

def png(w, h, rgb, border=None, alpha=False, fill=True, cell=None):
    """A w x h PNG: plain colour rgb, an optional 1-pixel frame, transparent inside if not fill.
    With cell, rgb is a list of colours, one per cell-wide column of tiles, each framed."""
    rows = []
    for y in range(h):
        row = bytearray(b'\x00')
        for x in range(w):
            if cell is not None:
                c, e = rgb[x // cell], x % cell in (0, cell - 1) or y in (0, h - 1)
                row += bytes(tuple(v // 2 for v in c) if e else c)
                if alpha:
                    row.append(255)
                continue
            edge = x == 0 or y == 0 or x == w - 1 or y == h - 1
            if border is not None and edge:
                c, a = border, 255
            elif fill:
                c, a = rgb, 255
            else:
                c, a = rgb, 0
            row += bytes(c)
            if alpha:
                row.append(a)
        rows.append(bytes(row))
    raw = b''.join(rows)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)

    ihdr = struct.pack('>IIBBBBB', w, h, 8, 6 if alpha else 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


# ---------------------------------------------------------------- common resource header H(type)

def header(rtype, children=(), length=0):
    """i32 file length; i32 type; i32 unused; i16 n; n x {UTF path; i32 type; i32 flags}."""
    out = i32(length) + i32(rtype) + i32(0) + i16(len(children))
    for path, ctype in children:
        out += utf(path) + i32(ctype) + i32(0)
    return out


def wrapped_png(path, data):
    """Type 1 (Animation): H(1) with no children, file length = total length; then the PNG bytes."""
    write(path, header(1, (), 14 + len(data)) + data)


# ---------------------------------------------------------------- tagged property stream P

T_INT, T_SHORT, T_BYTE, T_BOOL, T_UTF, T_INTS, T_SHORTS, T_BYTES = 1, 2, 3, 4, 8, 11, 12, 13


def pval(tag, v):
    if tag == T_INT:
        return u8(tag) + i32(v)
    if tag == T_SHORT:
        return u8(tag) + i16(v)
    if tag == T_BYTE:
        return u8(tag) + i8(v)
    if tag == T_BOOL:
        return u8(tag) + boolean(v)
    if tag == T_UTF:
        return u8(tag) + utf(v)
    if tag == T_INTS:
        return u8(tag) + i16(len(v)) + b''.join(i32(x) for x in v)
    if tag == T_SHORTS:
        return u8(tag) + i16(len(v)) + b''.join(i16(x) for x in v)
    if tag == T_BYTES:
        return u8(tag) + i16(len(v)) + b''.join(i8(x) for x in v)
    raise ValueError(tag)


def props(items):
    """items: list of (id, tag, value); id 32 takes a list of .xan paths (marker 0x19)."""
    out = i8(len(items))
    for pid, tag, v in items:
        out += i16(pid)
        if pid == 32:
            out += i8(0x19) + i16(len(v)) + b''.join(utf(p) for p in v)
        else:
            out += pval(tag, v)
    return out


def prop_file(path, code, items):
    write(path, header(code) + props(items))


# ---------------------------------------------------------------- sprites

def xsp(num, sheet_w, sheet_h, rgb, tiles=None, n=128, fill=False, border=(0, 0, 0)):
    """/spt/N.xsp (type 32, TileSprite): H(32) child {/spt/N.png, 1}; i16 n; n x {i16 x,y,w,h}.
    Every tile defaults to the whole sheet; tiles maps index -> (x, y, w, h)."""
    wrapped_png('/spt/%d.png' % num, png(sheet_w, sheet_h, rgb, border, alpha=True, fill=fill))
    table = {} if tiles is None else tiles
    out = header(32, [('/spt/%d.png' % num, 1)]) + i16(n)
    for i in range(n):
        x, y, w, h = table.get(i, (0, 0, sheet_w, sheet_h))
        out += i16(x) + i16(y) + i16(w) + i16(h)
    write('/spt/%d.xsp' % num, out)


def xan(num, spt, dx, dy, body, box, frames=40, parts=4, longer=None):
    """/ani/N.xan (type 31, SpriteSheet): H(31) child {/spt/M.xsp, 32}; i8 type; i16 S;
    S x {i8 p; p x {i16 tile; i8 dx; i8 dy}}; bool hasOffsets; bool hasBoxes; i16 F;
    F x {[i8 x1,x2,y1,y2 body] [i8 x1,x2,y1,y2 box] i8 q; q x i16 sprite}; 4 x i16.
    One sprite (tile 0 at dx,dy); every frame shows it in `parts` steps (Monster2 strikes on step 2),
    or in longer[frame] steps."""
    out = header(31, [('/spt/%d.xsp' % spt, 32)])
    out += i8(31) + i16(1) + i8(1) + i16(0) + i8(dx) + i8(dy)
    out += boolean(True) + boolean(True) + i16(frames)
    for f in range(frames):
        n = (longer or {}).get(f, parts)
        out += b''.join(i8(v) for v in body) + b''.join(i8(v) for v in box)
        out += i8(n) + i16(0) * n
    out += i16(0) * 4
    write('/ani/%d.xan' % num, out)


# ---------------------------------------------------------------- design tables (.xdb: raw, u8 count)

def xdb(num, rows):
    write('/data/_DESIGN%d.xdb' % num, u8(len(rows)) + b''.join(rows))


# ---------------------------------------------------------------- texts

# _DESIGN10 (GameScene.textTable), one entry per index the code reads.
TEXTS = {
    0: '按0键继续',
    1: '开始游戏', 2: '继续游戏', 3: '声音设置', 4: '游戏帮助', 5: '关于游戏', 6: '退出游戏', 7: '选择关卡',
    8: '按5键存档', 9: '覆盖此存档？', 10: '正在存档……', 11: '存档成功',
    12: '已有存档，按5键读取', 13: '空', 14: '自动存档', 15: '存档一', 16: '存档二', 17: '时', 18: '分',
    19: '此地妖怪凶猛，小心！', 20: '级', 21: '完成！', 22: '获得：', 23: '任务【', 24: '】开始',
    25: '背包已满', 26: '获得金币：', 27: '技能尚未冷却', 28: '法力不足', 29: '获得任务物品：', 30: '请稍候……',
    31: '新的旅程开始了。', 32: '是否前往', 33: '花费金币前往', 34: '？', 35: '取消', 36: '确定',
    37: '已经在', 38: '提示', 39: '金币不足，去不了', 40: '现在不能这样做', 41: '购买', 42: '购买成功',
    43: '金币不足', 44: '继续游戏', 45: '声音设置', 46: '游戏帮助', 47: '世界地图', 48: '返回主菜单',
    49: '任务选择', 50: '', 51: '级', 52: '攻击', 53: '防御', 54: '灵力', 55: '金币',
    56: '装备成功', 57: '提示', 58: '等级不足', 59: '已卸下', 60: '无法卸下', 61: '此装备无法强化',
    62: '此装备无法分解', 63: '确定出售吗？', 64: '材料不足', 65: '强化成功', 66: '属性提升了',
    67: '强化失败', 68: '等级没有变化', 69: '', 70: '分解成功', 71: '获得', 72: '分解失败', 73: '*1',
    74: '金币', 75: '星', 76: '(装备中)', 77: '攻击', 78: '生命', 79: '法力', 80: '防御',
    81: '技能：', 82: '需要等级：', 83: '确定返回吗？', 84: '5键前往 右软键看任务', 85: '售价：',
    86: '没有可升级的技能', 87: '强化需要', 88: '灵力', 89: '强化可提升装备属性，失败不会损坏装备。',
    90: '分解后获得强化石', 91: '确定分解吗？', 92: '5键确定 右软键取消', 93: '初级强化石', 94: '中级强化石',
    95: '高级强化石', 96: '使用了', 97: '。', 98: '无法使用', 99: '数量不足，无法合成', 100: '出售',
    101: '无法合成', 102: '合成', 103: '个', 104: '合成为：', 105: '可得：', 106: '', 107: '升级成功',
    108: '技能点不足', 109: '技能升级', 110: '5键升级 右软键返回', 111: '效果：', 112: '持续：', 113: '几率：',
    114: '附加：', 115: '目标：', 116: '进度：', 117: '委托人：', 118: '奖励：', 119: '经验：', 120: '',
    121: '目的地', 122: '当前位置', 123: '任务', 124: '当前没有任务', 125: '无', 126: '无', 127: '暂无说明',
    128: '使用', 129: '合成', 130: '出售', 131: '取消', 132: '装备', 133: '卸下', 134: '强化', 135: '分解',
    136: '出售', 137: '取消', 138: '物品', 139: '装备', 140: '技能', 141: '任务', 142: '属性',
    143: '下一级', 144: '秒', 145: '级', 146: '(装备中)', 147: '任务', 148: '查看：', 149: '那里还去不了',
    150: '', 151: '需要等级', 152: '此装备无法精炼', 153: '材料不足', 154: '精炼成功', 155: '属性提升了',
    156: '精炼', 157: '材料', 158: '金币', 159: '精炼可提升装备属性。', 160: '返回', 161: '已自动存档',
    162: '', 163: '声音', 164: '开', 165: '关',
    166: '少年', 167: '少女', 168: '村长', 169: '商人', 170: '铁匠', 171: '剑客', 172: '老道',
    173: '巫女', 174: '婶婶', 175: '店小二', 176: '书生',
    177: '返回', 178: '确定', 179: '数量：', 180: '总价：', 181: '按5键继续', 182: '学会了技能：',
    183: '载入中……',
    184: '小提示：按5键攻击。', 185: '小提示：按2键或上键跳跃。', 186: '小提示：靠近村民可以对话。',
    187: '小提示：按软键打开菜单。', 188: '小提示：强化石可以强化装备。', 189: '小提示：存档点会自动存档。',
    190: '小提示：传送门按上键进入。', 191: '小提示：金币可以在商店买东西。',
    192: '打开世界地图？请按5键确认。', 193: '此处无法使用地图',
}

# _DESIGN9 (GameScene.resourceStrings -> titleTexts / storyTexts): 0-3 intro cards, the
# story lines scripts show through GameScreen.handleTextEvent, 31-34 the closing story.
STORY = ['很久以前……', '妖魔出没于山林之间', '少年踏上了旅程', '故事从这里开始',
         '村长：去东边找铁匠吧。', '按5键攻击，按上键跳跃。', '打败怪物可以获得金币。',
         '靠近物品可以拾取。', '传送门按上键进入。'] + ['……'] * 22 + \
        ['妖魔终于被打败了', '村子恢复了平静', '少年回到了家乡', '全剧终']


# ---------------------------------------------------------------- boot data

def boot_images():
    # Raw PNGs opened with Image.createImage, sized where the code draws them.
    dark, frame = (40, 48, 64), (250, 240, 200)
    write('/other/gameLogo.png', png(160, 60, (180, 60, 40), frame))       # centred at y = h/3
    write('/other/gameLogo1.png', png(120, 24, (200, 160, 60), frame))     # under the logo, y 167
    write('/other/soundAsk.png', png(240, 20, dark, frame))                # bottom-left prompt bar
    write('/other/bg.png', png(176, 210, (60, 70, 50), frame))             # 176-wide backdrop, y 55
    for i in range(6):                                                      # logo pieces, centred
        write('/other/logo%d.png' % i, png(40, 40, (90 + 25 * i, 80, 60), frame))
    write('/other/logo51.png', png(40, 30, (230, 120, 60), frame))
    write('/other/logo52.png', png(40, 30, (230, 150, 60), frame))
    write('/other/last.png', png(200, 100, dark, frame))                   # exit screen, centred
    # Tile sets 1-3: b = full backdrop at (0,0), m = scrolling strip (y 129/117/132; title: bottom).
    sky = [(120, 170, 220), (150, 190, 230), (90, 120, 170)]
    hill = [(80, 130, 80), (100, 150, 90), (70, 90, 110)]
    for t in range(3):
        write('/tile/b%d.png' % t, png(240, 320, sky[t]))
        write('/tile/m%d.png' % t, png(240, 150, hill[t]))
    # GameScreen.resources: raw portraits drawn at (160,173) in dialogs, and the two goods glints.
    for n in (102, 103, 104, 105, 107, 108, 109, 113, 114):
        write('/spt/%d.png' % n, png(80, 80, (200, 180, 150), (90, 60, 40)))
    write('/spt/116.png', png(12, 12, (255, 230, 90)))
    write('/spt/117.png', png(12, 12, (255, 120, 90)))


def boot_sprites():
    # HUD and menu parts: 24x24 frames, the menu button (tile 69) and the corners (72) included.
    xsp(75, 24, 24, (250, 240, 200), border=(120, 80, 40))
    xsp(74, 8, 12, (255, 255, 255), border=(255, 255, 255), fill=True)    # counter digits
    xsp(76, 16, 16, (220, 200, 120), border=(90, 60, 30), fill=True)      # item and skill icons
    # 79: tile 0 is the world map panel, the others its markers.
    xsp(79, 228, 180, (200, 190, 150), tiles={i: (0, 0, 12, 12) for i in range(1, 128)},
        border=(90, 60, 30), fill=True)
    # Portrait sheets: tile 0 the portrait, tile 1 the title-screen figure.
    for n, c in ((100, (200, 160, 160)), (101, (160, 200, 160)), (106, (160, 160, 200)), (110, (200, 200, 160))):
        tiles = {i: (0, 0, 16, 16) for i in range(2, 128)}
        tiles[1] = (0, 0, 48, 64)
        xsp(n, 96, 96, c, tiles, border=(60, 40, 30), fill=True)
    # Effect and marker sheets for the .xan files below.
    xsp(170, 16, 16, (255, 240, 120), border=(120, 90, 20), fill=True)
    xsp(171, 16, 16, (255, 255, 255), border=(200, 200, 255), fill=False)
    xsp(179, 12, 12, (255, 80, 80), border=(120, 20, 20), fill=True)
    xsp(180, 40, 40, (240, 220, 160), border=(120, 80, 40), fill=True)
    xan(70, 170, -8, -16, (-8, 8, -16, 0), (-8, 8, -16, 0))     # dialog cursor, task marks, icons
    xan(71, 171, -8, -16, (-8, 8, -16, 0), (-8, 8, -16, 0))     # player status effects
    xan(79, 179, -6, -12, (-6, 6, -12, 0), (-6, 6, -12, 0))     # world map cursor
    xan(80, 180, -20, -20, (-20, 20, -20, 20), (-20, 20, -20, 20))   # title figure
    xan(0, 180, -20, -40, (-20, 20, -40, 0), (-20, 20, -40, 0))     # intro screen figure


def texts():
    n = max(TEXTS) + 1
    xdb(10, [utf(TEXTS.get(i, '')) for i in range(n)])
    xdb(9, [utf(s) for s in STORY])
    # help.xff / about.xff: u16LE lines; i8 linesPerPage; i8 x; i8 y; i8 lineHeight; u16LE bytes;
    # UTF-16LE text, lines split by CR LF.
    pages = {
        'help': ['游戏帮助', '', '左右键：移动', '上键或2键：跳跃', '5键：攻击', '1、3键：向左、向右跳',
                 '左右键连按两下：冲锋', '7、9键：技能', '0键：气满时放绝招',
                 '左右软键：菜单', '*、#键：服药', '靠近村民按5键对话', '传送门处按上键', '', '打败怪物获得金币和装备，',
                 '强化装备，学习技能，', '完成任务。'],
        'about': ['关于游戏', '', '一款横版动作角色扮演游戏。', '', '版本 1.0'],
    }
    for name, lines in pages.items():
        body = '\r\n'.join(lines).encode('utf-16-le')
        data = struct.pack('<H', len(lines)) + bytes([10, 20, 50, 20]) + struct.pack('<H', len(body)) + body
        write('/text/%s.xff' % name, data)


def math_tables():
    # 360 x i32: round(1024 sin i), round(1024 cos i), degrees.
    write('/math/stbl.bin', b''.join(i32(int(round(1024 * math.sin(math.radians(i))))) for i in range(360)))
    write('/math/ctbl.bin', b''.join(i32(int(round(1024 * math.cos(math.radians(i))))) for i in range(360)))


def music():
    # A format-0 SMF: one note (60, 62, 64 per file), then end of track.
    for i, note in ((1, 60), (2, 62), (3, 64)):
        track = b'\x00\x90' + bytes([note, 64]) + b'\x60\x80' + bytes([note, 0]) + b'\x00\xff\x2f\x00'
        data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
        write('/music/%02d.mid' % i, data)


# ---------------------------------------------------------------- design tables

# _DESIGN3 rows: name, sceneId, tileSet (1-3), level (>= 1), world-map slot. The world map
# (DialogScreen) offers slots 3 up to the first slot whose scene flag is unset and travels to that
# slot's scene, so every slot from 3 on names a scene that exists: 3 is stage 0, 4 is stage 4 and
# 5-23 repeat stage 4. Stage 4 is the first city of TravelScreen (五庄观, open once slot 3 was
# visited) and the second respawn point of BattleScene.checkpoints (168, 319).
STAGES = [('青石村', 0, 2, 1, 3), ('五庄观', 4, 1, 3, 4)] + [('五庄观', 4, 1, 3, k) for k in range(5, 24)]

SKILL_GROUPS = [  # _DESIGN1 row blocks (Projectile.getStatRow): state -> first row
    (0, '旋风斩'), (4, '冲锋'), (8, '火球'), (12, '护体'), (16, '雷击'), (20, '剑气'), (24, '剑气'),
]

EQUIP_IDS = range(1000, 1084)
EQUIP_LEVELS = [1, 10, 20, 30, 40]


def design_tables():
    # _DESIGN0: UTF name + 18 bytes (columns: BattleScene.COLUMN_*). 1-5 knock-back speeds,
    # lifts and duration (Monster.updateSpeed), 6 delay, 8/9 and 11/12 monster frames,
    # 13 the Projectile animation index (every skill def has one animation: 0), 14/16 chained
    # skills (0: none).
    row0 = [0, 6, 3, 4, 2, 3, 0, 0, 2, 2, 0, 3, 3, 0, 0, 0, 0, 0]
    xdb(0, [utf('动作%d' % r) + b''.join(i8(v) for v in row0) for r in range(64)])
    # _DESIGN8: 9 shorts; rows 10*slot + refine-1 for the late items 1080-1083: col 0 typeId,
    # col 1 refine level, col 2 yield, col 3 base value, col 8 skill bonus.
    rows = []
    for r in range(40):
        tid, refine = 1080 + r // 10, r % 10 + 1
        rows.append(b''.join(i16(v) for v in (tid, refine, 5 * refine, 10 * refine, 0, 0, 0, 0, refine)))
    xdb(8, rows)
    # _DESIGN1: i16 s0; UTF name; i16 s1..s5; UTF label; i16 s6. 28 rows (offsets up to 27).
    # s1 shown cost, s2 SP cost, s3 cooldown / 10 (>= 1: GameScreen divides by it), s4 rate %,
    # s5 effect value.
    rows = []
    names = {}
    for start, name in SKILL_GROUPS:
        for k in range(4):
            names[start + k] = (name, k + 1)
    for r in range(28):
        name, lv = names[r]
        rows.append(i16(r) + utf(name) + i16(5 * lv) + i16(2 * lv) + i16(1) + i16(10 + 5 * lv)
                    + i16(10 * lv) + utf('%s，第%d级' % (name, lv)) + i16(0))
    xdb(1, rows)
    # _DESIGN7: 9 ints; rows for tiers 1/10/20/30/40; cols 1-8 min/max pairs of the rolled parts
    # (all >= 1: RandomUtil.nextRange).
    xdb(7, [b''.join(i32(v) for v in (lv, 1 + t, 3 + 2 * t, 1 + t, 3 + 2 * t, 5 + 5 * t, 10 + 10 * t,
                                        5 + 5 * t, 10 + 10 * t))
            for t, lv in enumerate(EQUIP_LEVELS)])
    # _DESIGN4: 18 bytes per level (row = level - 1): col 1 drop group, then per progress tier
    # the bands rate3, rate4, rate2, rate1 (percent).
    xdb(4, [b''.join(i8(v) for v in [lv + 1, 1] + [3, 1, 10, 25] * 4) for lv in range(100)])
    # _DESIGN5: i8 slot (1-4), i8 group, i8 tier (1-4), i32 equipment id: quality = tier.
    rows = []
    for tier in range(1, 5):
        for slot in range(1, 5):
            rows.append(i8(slot) + i8(1) + i8(tier) + i32(1000 + (tier - 1) * 4 + (slot - 1)))
    xdb(5, rows)
    # _DESIGN2: i8 (skipped); i16 baseAttack; i32 attackPower; i16 speed; i16 magic; i16.
    xdb(2, [i8(0) + i16(a) + i32(p) + i16(s) + i16(m) + i16(0)
            for a, p, s, m in ((8, 20, 2, 5), (12, 40, 2, 8), (20, 80, 3, 12), (30, 150, 3, 20))])
    # _DESIGN6: i32 monster typeId; 8 UTF: col 3 goods ids joined by U+FF0C, cols 4-7 equipment
    # id per tier (parseInt). Row 0 is the fallback.
    rows = []
    for mid in range(3001, 3024):
        rows.append(i32(mid) + utf('') + utf('') + utf('') + utf('2000\uff0c2002')
                    + b''.join(utf(str(1000 + 4 * t + mid % 4)) for t in range(4)))
    xdb(6, rows)
    # _DESIGN3: UTF name; i16 sceneId; i8 tileSet; i16 level; i16 world-map index.
    xdb(3, [utf(n) + i16(s) + i8(t) + i16(lv) + i16(m) for n, s, t, lv, m in STAGES])


# ---------------------------------------------------------------- actors and their definitions

# Actor animations /ani/1..9.xan over sheets /spt/201..209: (w, h, colour, attack reach).
ACTORS = {
    1: (20, 32, (60, 90, 200), 24),     # player
    2: (24, 24, (200, 60, 60), 20),     # monster
    3: (20, 32, (60, 160, 60), 10),     # npc
    4: (24, 40, (150, 80, 200), 12),    # portal
    5: (32, 24, (255, 200, 40), 16),    # skill effect
    6: (12, 12, (230, 200, 40), 6),     # goods
    7: (14, 14, (40, 200, 200), 7),     # equipment
    8: (20, 28, (240, 240, 240), 10),   # save point
    9: (40, 40, (140, 30, 30), 30),     # boss and special monsters
    10: (16, 16, (255, 255, 200), 8),   # hit spark (skill 8002)
}


def actor_sprites():
    for num, (w, h, c, reach) in sorted(ACTORS.items()):
        xsp(200 + num, w, h, c, n=4, border=(0, 0, 0), fill=True)
        # Body box (mode 0) is the sprite; the attack box (mode 1) reaches `reach` to each side.
        # The player's frame 16 (skill 11) throws its shards on step 6.
        xan(num, 200 + num, -(w // 2), -h, (-(w // 2), w // 2, -h, 0), (-reach, reach, -h, 0),
            longer={16: 8} if num == 1 else None)


def goods_def(tid, name, desc, price, icon, cat=1, reward=0):
    """.xtm (type 78, Entity): 0 typeId, 1 name, 2 description, 18 category (colour),
    33 slot, 34 level, 35 goldAmount (gold of 2015), 38 statKind, 39 iconIndex (icon / drop frame), 41 price, 42 count."""
    prop_file(PROP_PATHS['goods'] % tid, 78, [
        (0, T_INT, tid), (1, T_UTF, name), (2, T_UTF, desc), (32, 0, ['/ani/6.xan']), (18, T_BYTE, cat),
        (33, T_SHORT, 0), (34, T_SHORT, 1), (35, T_INT, reward), (38, T_SHORT, 0), (39, T_SHORT, icon),
        (41, T_INT, price), (42, T_INT, 1)])


PROP_PATHS = {'equip': '/prop/equip/%d.xeq', 'goods': '/prop/goods/%d.xtm', 'monster': '/prop/monster/%d.xmt',
              'npc': '/prop/npc/%d.xut', 'ornament': '/prop/ornament/%d.xoa', 'self': '/prop/self/%d.xut',
              'skill': '/prop/skill/%d.xsk', 'task': '/prop/task/%d.xtk', 'transport': '/prop/transport/%d.xtp'}

GOODS = {  # id: (name, description, price, category)
    2000: ('小还丹', '恢复少量生命', 20, 1), 2001: ('大还丹', '恢复大量生命', 60, 2),
    2002: ('清心散', '恢复少量法力', 20, 1), 2003: ('凝神散', '恢复大量法力', 60, 2),
    2004: ('初级强化石', '强化二品装备', 50, 2), 2005: ('中级强化石', '强化三品装备', 100, 3),
    2006: ('高级强化石', '强化四品装备', 200, 4), 2007: ('初级碎石', '三个合成初级强化石', 10, 1),
    2008: ('中级碎石', '三个合成中级强化石', 20, 2), 2009: ('高级碎石', '三个合成高级强化石', 40, 3),
    2010: ('草药', '任务物品', 5, 1), 2011: ('兽皮', '任务物品', 5, 1), 2012: ('信件', '任务物品', 1, 1),
    2013: ('铁矿', '任务物品', 5, 1), 2014: ('木材', '任务物品', 5, 1), 2015: ('金币', '拾取获得金币', 1, 1),
    2016: ('灵光', '怪物散出的灵光', 1, 1), 2017: ('宝箱钥匙', '任务物品', 1, 1),
}

EQUIP_SLOTS = ['剑', '衣', '冠', '佩']
EQUIP_QUALITY = ['', '铁', '铜', '银', '金']


def equip_def(tid):
    """.xeq (type 73, Crop): Entity props plus 49 stage (equipment slot 0-3). 18 category = quality
    1-4 (rolled parts), 34 level = required level (1/10/20/30/40 pick the _DESIGN7 row), 38 statKind =
    the stat refining raises (1-4), 26-29 base attack/hp/mp/defense, 39 icon, 41 price."""
    if tid >= 1080:
        slot, tier, cat = tid - 1080, 4, 4
        name = '神' + EQUIP_SLOTS[slot]
    else:
        idx = tid - 1000
        slot, tier, cat = idx % 4, idx // 16, 1 + (idx // 4) % 4
        name = EQUIP_QUALITY[cat] + EQUIP_SLOTS[slot] + ('' if tier == 0 else str(tier + 1))
    lv = EQUIP_LEVELS[tier]
    base = [0, 0, 0, 0]
    base[slot] = 5 * (tier + 1) * cat
    prop_file(PROP_PATHS['equip'] % tid, 73, [
        (0, T_INT, tid), (1, T_UTF, name), (2, T_UTF, '%d级可用' % lv), (32, 0, ['/ani/7.xan']),
        (18, T_BYTE, cat), (26, T_INT, base[0]), (27, T_INT, base[1]), (28, T_INT, base[2]),
        (29, T_INT, base[3]), (33, T_SHORT, slot), (34, T_SHORT, lv), (38, T_SHORT, slot + 1),
        (39, T_SHORT, slot), (41, T_INT, 20 * cat * (tier + 1)), (42, T_INT, 1), (49, T_BYTE, slot)])


MONSTER_NAMES = {3001: '山猪', 3002: '野狼', 3003: '毒蜂', 3020: '石像', 3007: '飞鹰', 3017: '山大王'}


def monster_def(tid, kind, hp, anim=2, stat=0):
    """.xmt (type 75, Switch): 38 kind, 95 max HP (group), 39 _DESIGN2 row (offsetX),
    35 width (escape chance), 98 quest drops (frameIndices, must be present)."""
    prop_file(PROP_PATHS['monster'] % tid, 75, [
        (0, T_INT, tid), (1, T_UTF, MONSTER_NAMES.get(tid, '妖怪%d' % (tid - 3000))), (32, 0, ['/ani/%d.xan' % anim]),
        (38, T_SHORT, kind), (95, T_SHORT, hp), (39, T_SHORT, stat), (35, T_INT, 0), (98, T_SHORTS, [])])


def skill_def(tid, target, anim):
    """.xsk (type 76, Portal): 38 targetId (2: a pure effect, drawn until its animation ends, never
    moves or hits; SkillRegistry.getDefaultSkill places 8002 as the hit spark without a user)."""
    prop_file(PROP_PATHS['skill'] % tid, 76, [
        (0, T_INT, tid), (1, T_UTF, '技能%d' % tid), (2, T_UTF, ''), (32, 0, ['/ani/%d.xan' % anim]),
        (38, T_SHORT, target)])


def pool_defs():
    # Player: SimpleDecoration through the custom factory; kind 0.
    prop_file(PROP_PATHS['self'] % 7000, 71, [
        (0, T_INT, 7000), (1, T_UTF, '少年'), (32, 0, ['/ani/1.xan']), (38, T_SHORT, 0)])
    skill_def(8001, 0, 5)
    skill_def(8002, 2, 10)
    skill_def(8003, 0, 5)
    for tid, (name, desc, price, cat) in GOODS.items():
        goods_def(tid, name, desc, price, tid - 2000, cat, 50 if tid == 2015 else 0)
    for tid in EQUIP_IDS:
        equip_def(tid)
    for tid in range(3001, 3024):
        # kind = typeId - 3000: the kinds Monster2/Monster3/ChaseEnemy/BossEnemy switch on.
        big = tid in (3017, 3018, 3019, 3020, 3021, 3023)
        monster_def(tid, tid - 3000, 20 if big else 5, 9 if big else 2, 2 if big else (tid - 3001) % 2)


# ---------------------------------------------------------------- the world

def tile_map(num, cols, rows, platforms):
    """/map/N.tlmbin (type 21, TileMap): H(21) child {/map/t0.png, 1}; i16 cols; i16 rows; i8 tileW;
    i8 tileH; i8 layers; per layer i8 kind (0 TileLayer): cols*rows i16 tiles (-1 empty, low byte =
    tile of the sheet), i8, i8, i16 rowDataSize, i16 rowCount, rowCount x {i8 t; t 0 empty |
    t 2: u8 runs; runs x (i8 flag, u8 length)}. Flags: 1 solid, 2 solid from above only.
    The last two rows are ground; platforms are (row, first column, length)."""
    tiles = [[-1] * cols for _ in range(rows)]
    flags = [[0] * cols for _ in range(rows)]
    for c in range(cols):
        tiles[rows - 2][c], tiles[rows - 1][c] = 1, 0
        flags[rows - 2][c] = flags[rows - 1][c] = 1
    for r, c0, n in platforms:
        for c in range(c0, c0 + n):
            tiles[r][c], flags[r][c] = 2, 2
    out = header(21, [('/map/t0.png', 1)]) + i16(cols) + i16(rows) + i8(16) + i8(16) + i8(1) + i8(0)
    out += b''.join(i16(t) for row in tiles for t in row)
    out += i8(0) + i8(0) + i16(cols) + i16(rows)
    for row in flags:
        if not any(row):
            out += i8(0)
            continue
        runs = []
        for f in row:
            if runs and runs[-1][0] == f and runs[-1][1] < 255:
                runs[-1][1] += 1
            else:
                runs.append([f, 1])
        out += i8(2) + u8(len(runs)) + b''.join(i8(f) + u8(n) for f, n in runs)
    write('/map/%d.tlmbin' % num, out)


def npc_def(tid, name, service, title, desc):
    """.xut (type 71, NamedObject): 38 kind, 58 id (Guardian service after the description box:
    1 city travel, 2 goods shop, 3 forge; 0 talk only), 59 title (greeting), 60 description (message
    box, then the service; none: no service)."""
    items = [(0, T_INT, tid), (1, T_UTF, name), (32, 0, ['/ani/3.xan']), (38, T_SHORT, 2),
             (58, T_SHORT, service), (59, T_UTF, title)]
    if desc is not None:
        items.append((60, T_UTF, desc))
    prop_file(PROP_PATHS['npc'] % tid, 71, items)


def task_def(tid, name, npc, text_offer, text_done, label, kind, targets, counts, gold, exp, rewards,
             stage, raise_on_accept, raise_on_done):
    """.xtk (type 51, ObjectDef): 71 offering NPC instance ids, 72 NPC ids that take it back,
    73 code (-1: no prerequisite), 74 description, 75 offer text, 76 hand-in text (both shown split at
    '/': a leading piece, then speaker/text pairs, GameScreen.showMessage mode 1), 77 kind
    (1: kill/collect counts), 80 gold, 81 exp, 82 reward ids (<2000 equipment), 83 their counts,
    85 stage of the giver and of the taker, 86 target ids, 87 target counts, 96/97 story stage
    set on accepting / on handing in."""
    prop_file(PROP_PATHS['task'] % tid, 51, [
        (0, T_INT, tid), (1, T_UTF, name), (71, T_INTS, [npc]), (72, T_INTS, [npc]), (73, T_SHORT, -1),
        (74, T_UTF, label), (75, T_UTF, text_offer), (76, T_UTF, text_done), (77, T_BYTE, kind),
        (80, T_INT, gold), (81, T_INT, exp), (82, T_SHORTS, [r for r, _ in rewards]),
        (83, T_SHORTS, [n for _, n in rewards]), (85, T_SHORTS, [stage, stage]),
        (86, T_SHORTS, targets), (87, T_SHORTS, counts), (96, T_INT, raise_on_accept),
        (97, T_INT, raise_on_done)])


def script(sid, min_stage, max_stage, once, entries):
    """/script/N.s2n (no header): i16 minStage; i16 maxStage; bool once; i16 n;
    n x {i8 kind (0 command); i8 type; UTF fields}."""
    out = i16(min_stage) + i16(max_stage) + boolean(once) + i16(len(entries))
    for typ, fields in entries:
        out += i8(0) + i8(typ) + utf(fields)
    write('/script/%d.s2n' % sid, out)


def scene(sid, name, children, actors, counter=100):
    """/scene/N.xsn (type 61, GameWorld/GameScreen): H(61) children (child 0 the map); i32 sceneId;
    UTF; i16; i8 mapCount; bool; bool; i16 mapIndex; then i16 count; i16 objectCounter;
    count x {i16 child; Mover.load: i32 id ((scene << 16) + n); UTF; i16 x; i16 y (feet); i8 frame;
    bool mirrorX; bool mirrorY; bool hidden; i8; the class's own record}."""
    out = header(61, children) + i32(sid) + utf(name) + i16(0) + i8(1) + boolean(False) + boolean(False) + i16(0)
    out += i16(len(actors)) + i16(counter)
    for n, (child, x, y, extra) in enumerate(actors, 1):
        out += i16(child) + i32((sid << 16) + n) + utf('') + i16(x) + i16(y) + i8(0)
        out += boolean(False) + boolean(False) + boolean(False) + i8(0) + extra
    write('/scene/%d.xsn' % sid, out)


def rec_monster(scripts=()):
    """Monster record: i8 n; n x {i8 trigger, i16 left, i16 top, i16 width, i16 height, i16 script}."""
    return i8(len(scripts)) + b''.join(i8(t) + i16(l) + i16(tp) + i16(w) + i16(h) + i16(sc)
                                       for t, l, tp, w, h, sc in scripts)


def rec_npc(scripts=(), tasks=()):
    """Guardian (Creature) record: the script records as for monsters, then i8 n; n x {i16 child
    index of a .xtk; i8}."""
    return rec_monster(scripts) + i8(len(tasks)) + b''.join(i16(t) + i8(0) for t in tasks)


def rec_portal(target, x, y, kind, mode=0):
    """PortalTrigger record: i32 target scene; i16 x; i16 y; i8 start mode; i8 kind (0 touch: save
    and world map, 2 up key: go to target)."""
    return i32(target) + i16(x) + i16(y) + i8(mode) + i8(kind)


def world():
    wrapped_png('/map/t0.png', png(64, 16, [(120, 80, 40), (70, 150, 60), (160, 110, 60), (120, 120, 120)],
                                   cell=16))
    tile_map(0, 40, 22, [(16, 12, 6)])
    tile_map(4, 60, 22, [(16, 20, 6), (14, 34, 5)])
    # Definitions only the scenes use.
    npc_def(4001, '村长', 0, '年轻人，你来了。', None)
    npc_def(4004, '车夫', 1, '要坐车去别的城镇吗？', '去五庄观，每次二百金。')
    npc_def(4002, '商人', 2, '来看看我的货吧。', '药品和强化石，应有尽有。')
    npc_def(4003, '铁匠', 3, '要强化装备吗？', '强化需要强化石和灵力。')
    prop_file(PROP_PATHS['ornament'] % 6001, 74, [
        (0, T_INT, 6001), (1, T_UTF, '存档石'), (32, 0, ['/ani/8.xan']), (38, T_SHORT, 2)])
    prop_file(PROP_PATHS['transport'] % 6101, 80, [
        (0, T_INT, 6101), (1, T_UTF, '传送门'), (32, 0, ['/ani/4.xan'])])
    prop_file(PROP_PATHS['transport'] % 6102, 80, [
        (0, T_INT, 6102), (1, T_UTF, '地图石'), (32, 0, ['/ani/8.xan'])])
    # Tasks: the village head's (stage 0, NPC instance 1) and a spare one for mission 9001.
    task_def(9000, '除猪', (0 << 16) + 1, '/村长/东边的山猪又来捣乱，去打倒两只吧！', '/村长/干得好！这些给你。',
             '打倒两只山猪', 1, [3001], [2], 100, 50, [(2000, 3), (1000, 1)], 0, 2, 3)
    task_def(9001, '降妖', (4 << 16) + 2, '/商人/山里的妖怪越来越多，去打倒三只飞鹰。', '/商人/多谢你！',
             '打倒三只飞鹰', 1, [3007], [3], 200, 100, [(2004, 2)], 4, 4, 5)
    # Scripts. 1: the village head's welcome and controls, at once on the first visit (stage 0).
    script(1, 0, 0, True, [
        (2, '1,0,0'), (6, '0,村长,欢迎来到青石村。'), (6, '0,村长,左右键移动，上键跳跃，5键攻击。'),
        (6, '0,村长,软键打开菜单，靠近我按5键对话。'), (2, '0,0,0'), (12, '9,1,0,0,0')])
    # 2: after the task (stage 3): the way east, the skills on keys 7 and 9 and the dash (command 5
    # unlocks 7, 8 and 11), then put on the reward in the equipment bag. The
    # guided menu comes last: a dialog line opened under it keeps the menu from closing.
    script(2, 3, 3, True, [
        (2, '1,0,0'), (6, '0,村长,东边的传送门通往五庄观，按上键进入。'),
        (6, '0,村长,再教你三招：左右键连按两下冲锋，7键火球，9键护体。'),
        (12, '5,7,0,0,0'), (12, '5,8,0,0,0'), (12, '5,11,0,0,0'), (6, '0,村长,打开背包，把新装备穿上吧。'),
        (2, '0,0,0'), (12, '9,4,0,0,0'), (12, '6,0,1000,0,0')])
    # Stage 0: children 0 map, 1 village head, 2 monster, 3 gold, 4 HP potion, 5 MP potion,
    # 6 stone, 7 save stone, 8 portal east, 9 world-map stone, 10 task 9000, 11 coachman.
    scene(0, '青石村', [
        ('/map/0.tlmbin', 21), ('/prop/npc/4001.xut', 71), ('/prop/monster/3001.xmt', 75),
        ('/prop/goods/2015.xtm', 78), ('/prop/goods/2000.xtm', 78), ('/prop/goods/2002.xtm', 78),
        ('/prop/goods/2004.xtm', 78), ('/prop/ornament/6001.xoa', 74), ('/prop/transport/6101.xtp', 80),
        ('/prop/transport/6102.xtp', 80), ('/prop/task/9000.xtk', 51), ('/prop/npc/4004.xut', 71)], [
        (1, 150, 320, rec_npc([(1, 0, 0, 0, 0, 1), (0, 0, 0, 640, 352, 2)], [10])),
        (2, 330, 320, rec_monster()), (2, 420, 320, rec_monster()),
        (3, 220, 320, b''), (4, 250, 320, b''), (5, 270, 320, b''), (6, 290, 320, b''),
        (7, 100, 320, b''),
        (8, 560, 320, rec_portal(4, 80, 300, 2)),
        (9, 625, 320, rec_portal(4, 80, 300, 0)),
        (11, 480, 320, rec_npc())])
    # Stage 4: children 0 map, 1 portal, 2 shop, 3 forge, 4 save stone, 5 Monster3, 6 ChaseEnemy,
    # 7 BossEnemy, 8 copper sword, 9 copper robe (category 2: enhanced, refined and decomposed),
    # 10 world-map stone, 11 task 9001, 12 quest giver.
    scene(4, '五庄观', [
        ('/map/4.tlmbin', 21), ('/prop/transport/6101.xtp', 80), ('/prop/npc/4002.xut', 71),
        ('/prop/npc/4003.xut', 71), ('/prop/ornament/6001.xoa', 74), ('/prop/monster/3020.xmt', 75),
        ('/prop/monster/3007.xmt', 75), ('/prop/monster/3017.xmt', 75), ('/prop/equip/1004.xeq', 73),
        ('/prop/equip/1005.xeq', 73), ('/prop/transport/6102.xtp', 80), ('/prop/task/9001.xtk', 51)], [
        (1, 40, 320, rec_portal(0, 530, 300, 2)),
        (2, 150, 320, rec_npc((), [11])),
        (3, 220, 320, rec_npc()),
        (4, 290, 320, b''),
        (8, 340, 320, b''), (9, 370, 320, b''),
        (5, 480, 320, rec_monster()),
        (6, 620, 320, rec_monster()), (6, 680, 320, rec_monster()), (6, 740, 320, rec_monster()),
        (7, 860, 320, rec_monster()),
        (10, 945, 320, rec_portal(0, 580, 300, 0))])


# ---------------------------------------------------------------- main

def main():
    if os.path.isdir(ROOT):
        shutil.rmtree(ROOT)
    boot_images()
    boot_sprites()
    texts()
    math_tables()
    music()
    design_tables()
    actor_sprites()
    pool_defs()
    world()


if __name__ == '__main__':
    main()
