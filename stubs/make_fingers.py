#!/usr/bin/env python3
"""Makes the two sample finger images for the stand-in scanner: python3 stubs/make_fingers.py

finger1.pgm: a whorl (ridges circling a core); finger2.pgm: an arch (ridges rising over the
middle). Both are 256 x 360 P5 PGM files: dark ridges on an oval finger print, white around it.
"""
import math
import os

WIDTH, HEIGHT, PERIOD = 256, 360, 9.0


def whorl(x, y):
    dx, dy = x - 128, (y - 170) * 0.8
    return math.hypot(dx, dy) + PERIOD / (2 * math.pi) * math.atan2(dy, dx)


def arch(x, y):
    return y + 70 * math.exp(-((x - 128) / 60.0) ** 2) * (1 - y / HEIGHT)


def write(name, ridge):
    pixels = bytearray()
    for y in range(HEIGHT):
        for x in range(WIDTH):
            inside = ((x - 128) / 118.0) ** 2 + ((y - 185) / 172.0) ** 2 <= 1
            wave = math.cos(2 * math.pi * ridge(x, y) / PERIOD)
            pixels.append(max(0, min(255, int(128 + 200 * wave))) if inside else 255)
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), name), "wb") as out:
        out.write(b"P5\n%d %d\n255\n" % (WIDTH, HEIGHT) + bytes(pixels))


write("finger1.pgm", whorl)
write("finger2.pgm", arch)
