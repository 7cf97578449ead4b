#!/usr/bin/env python3
"""Swaps two resource type ids of package 0x7f in a resource apk and in generated R.java files.

Debian's aapt always gives type id 1 to attr, while R.java (built with aapt2) has anim at 0x7f01.
android-resources.sh lets aapt put anim at type 2 and this script exchanges types 1 and 2
everywhere they occur: the type chunks and type names of resources.arsc, every reference held in
its entries and bags, the references in the binary XML files, and the ids in the R.java files.

usage: swap_resource_types.py APK R_JAVA_DIR
"""
import os
import re
import struct
import sys
import zipfile

A, B = 1, 2
REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute, dynamic reference/attribute


def swap_id(value):
    if value >> 24 != 0x7F:
        return value
    t = (value >> 16) & 0xFF
    if t == A:
        return (value & 0xFF00FFFF) | (B << 16)
    if t == B:
        return (value & 0xFF00FFFF) | (A << 16)
    return value


def swap_u32(buf, pos):
    struct.pack_into("<I", buf, pos, swap_id(struct.unpack_from("<I", buf, pos)[0]))


def swap_value(buf, pos):
    """Res_value: size u16, res0 u8, dataType u8, data u32."""
    if buf[pos + 3] in REFERENCE_TYPES:
        swap_u32(buf, pos + 4)


def chunks(buf, start, end):
    while start < end:
        ctype, header, size = struct.unpack_from("<HHI", buf, start)
        yield start, ctype, header, size
        start += size


def fix_arsc(buf):
    _, table_header, table_size = struct.unpack_from("<HHI", buf, 0)
    for pkg, ctype, pkg_header, pkg_size in chunks(buf, table_header, table_size):
        if ctype != 0x0200 or struct.unpack_from("<I", buf, pkg + 8)[0] != 0x7F:
            continue
        type_strings = pkg + struct.unpack_from("<I", buf, pkg + 268)[0]
        # type name of id N is string N-1: exchange the two offsets
        offsets = type_strings + struct.unpack_from("<H", buf, type_strings + 2)[0]
        a, b = struct.unpack_from("<II", buf, offsets + 4 * (A - 1))[0], struct.unpack_from("<I", buf, offsets + 4 * (B - 1))[0]
        struct.pack_into("<I", buf, offsets + 4 * (A - 1), b)
        struct.pack_into("<I", buf, offsets + 4 * (B - 1), a)
        for pos, ctype, header, size in chunks(buf, pkg + pkg_header, pkg + pkg_size):
            if ctype in (0x0201, 0x0202) and buf[pos + 8] in (A, B):
                buf[pos + 8] = B if buf[pos + 8] == A else A
            if ctype != 0x0201:
                continue
            count, entries_start = struct.unpack_from("<II", buf, pos + 12)
            for i in range(count):
                offset = struct.unpack_from("<I", buf, pos + header + 4 * i)[0]
                if offset == 0xFFFFFFFF:
                    continue
                entry = pos + entries_start + offset
                entry_size, flags = struct.unpack_from("<HH", buf, entry)
                if flags & 0x0001:  # bag: parent, count, then (name, value) pairs
                    swap_u32(buf, entry + 8)
                    pairs = struct.unpack_from("<I", buf, entry + 12)[0]
                    for j in range(pairs):
                        swap_u32(buf, entry + entry_size + 12 * j)
                        swap_value(buf, entry + entry_size + 12 * j + 4)
                else:
                    swap_value(buf, entry + entry_size)


def fix_xml(buf):
    _, header, size = struct.unpack_from("<HHI", buf, 0)
    for pos, ctype, chunk_header, chunk_size in chunks(buf, header, size):
        if ctype == 0x0180:  # resource map
            for p in range(pos + chunk_header, pos + chunk_size, 4):
                swap_u32(buf, p)
        elif ctype == 0x0102:  # start element
            ext = pos + chunk_header
            attr_start, attr_size, attr_count = struct.unpack_from("<HHH", buf, ext + 8)
            for i in range(attr_count):
                swap_value(buf, ext + attr_start + attr_size * i + 12)
        elif ctype == 0x0104:  # CDATA
            swap_value(buf, pos + chunk_header + 4)


def main(apk, r_dir):
    tmp = apk + ".tmp"
    with zipfile.ZipFile(apk) as src, zipfile.ZipFile(tmp, "w") as out:
        for info in src.infolist():
            data = bytearray(src.read(info))
            if info.filename == "resources.arsc":
                fix_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                fix_xml(data)
            out.writestr(info, bytes(data))
    os.replace(tmp, apk)

    pattern = re.compile(r"0x7f0([%d%d])([0-9a-f]{4})" % (A, B))
    for folder, _, files in os.walk(r_dir):
        for name in files:
            path = os.path.join(folder, name)
            text = open(path, encoding="utf-8").read()
            text = pattern.sub(lambda m: "0x7f0%d%s" % (B if m.group(1) == str(A) else A, m.group(2)), text)
            open(path, "w", encoding="utf-8").write(text)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
