#!/usr/bin/env python3
"""Builds the numbered message tables raw/messages and raw/fmmessages from their readable sources.

Usage: python3 build/messages.py <src dir> <out dir>
Reads <src dir>/messages.txt and <src dir>/fmmessages.txt: one message a line, `number<TAB>text`;
lines starting with '#' and blank lines are skipped. Texts are stored as written: app.messages.
MessageProvider itself turns `\\n` into a newline and `\\ ` into a space after loading.
Writes <out dir>/messages and <out dir>/fmmessages in the layout MessageProvider, StringTable and
Decompressor read (all ints little-endian):
  int decompressed size, then LZF data that decompresses to:
  int N (number of named tables, 0 here), N NUL-terminated names (none),
  the default table: int (skipped), int count, count NUL-terminated UTF-8 strings (index = number,
  numbers without a text are empty strings).
The LZF data is literal runs only: a control byte 0..31 followed by control+1 bytes.
"""
import os
import struct
import sys


def read_source(path):
    texts = {}
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line.strip() or line.startswith("#"):
                continue
            num, sep, text = line.partition("\t")
            if not sep or not num.isdigit():
                sys.exit("%s:%d: expected number<TAB>text" % (path, n))
            if int(num) in texts:
                sys.exit("%s:%d: number %s given twice" % (path, n, num))
            if "\0" in text:
                sys.exit("%s:%d: NUL in text" % (path, n))
            texts[int(num)] = text
    return texts


def table(texts):
    count = max(texts) + 1 if texts else 0
    out = struct.pack("<iii", 0, 0, count)  # no named tables; default table: skipped int, count
    for i in range(count):
        out += texts.get(i, "").encode("utf-8") + b"\0"
    return out


def lzf_literals(data):
    out = bytearray()
    for i in range(0, len(data), 32):
        chunk = data[i:i + 32]
        out.append(len(chunk) - 1)
        out += chunk
    return bytes(out)


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: messages.py <src dir> <out dir>")
    src, dst = sys.argv[1], sys.argv[2]
    os.makedirs(dst, exist_ok=True)
    for name in ("messages", "fmmessages"):
        data = table(read_source(os.path.join(src, name + ".txt")))
        with open(os.path.join(dst, name), "wb") as f:
            f.write(struct.pack("<i", len(data)) + lzf_literals(data))


if __name__ == "__main__":
    main()
