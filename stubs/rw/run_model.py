#!/usr/bin/env python3
"""Stand-in for the ransomware-detection model script (/zallavia/RWdetection/source_oct/run_model.py).

The real script loads a trained model (its first argument, newmodel.model) that cannot be had; this
one ignores the model file and applies a plain rule to the same input instead. The input file (second
argument) is what UploadController writes: "<file name>::<ent -t columns averaged over the file's
chunks>", i.e. "name::1.0, bytes, entropy, chi-square, mean, monte-carlo-pi, serial-correlation".
A file whose bytes look uniformly random (entropy >= 7.9 bits per byte, mean within 3 of 127.5 and
serial correlation below 0.05) is reported as encrypted, anything else as normal. It prints the line
BackupServiceImpl.runRwDetectionScript reads: "result::<file name>::encrypted" or "...::normal".
"""
import sys


def verdict(columns):
    entropy, mean, serial = float(columns[2]), float(columns[4]), float(columns[6])
    if entropy >= 7.9 and abs(mean - 127.5) <= 3.0 and abs(serial) < 0.05:
        return "encrypted"
    return "normal"


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: run_model.py MODEL INPUT_FILE")
    with open(sys.argv[2]) as f:
        name, _, values = f.read().strip().rpartition("::")
    print("result::%s::%s" % (name, verdict([v.strip() for v in values.split(",")])))


if __name__ == "__main__":
    main()
