#!/usr/bin/env python3
"""Stand-in for the tester's hardware, written for this project: the OTDR module on the serial
port /dev/ttyUSB0 and the OPM board (power meter, CWDM meter, SFP slot, light sources) on
/dev/ttySAC0. It is not the real firmware; it answers the app's requests as SerialService reads
them, from a small model of one fibre.

Each port is a pseudo-terminal in raw mode, linked at the path the app opens. The power nodes
/dev/otdr and /dev/opm are plain files holding "on" or "off" (written by the app); a port answers
only while its node reads "on". An SFP module counts as inserted while the file given by
--sfp-file exists; its vendor name is the file's content, if any. Runs until SIGTERM/SIGINT, which removes the links and the power nodes.

  python3 instrument.py [--otdr PATH] [--opm PATH] [--otdr-power PATH] [--opm-power PATH]
                        [--sfp-file PATH] [--firmware YYMMDD]
Each option also reads an environment variable (INSTRUMENT_OTDR, INSTRUMENT_OPM, ...).
"""
import argparse
import math
import os
import random
import select
import signal
import struct
import sys
import termios
import time
import tty

LIGHT = 299792458.0          # m/s in vacuum
SAMPLES = 12800              # samples spanning the set range
BUSY_REPLY_DELAY = 0.05      # a busy status is answered after this, as the module is scanning

# The fibre under test: (distance km, type, loss dB, reflectance dB).
# Types as the app reads them: 'R' reflective, 'N' non-reflective, 'E' fibre end.
FIBRE = [(0.6, 'R', 0.50, -45.0),    # connector
         (1.2, 'N', 0.20, 0.0),      # fusion splice
         (1.8, 'E', 0.00, -14.0)]    # cleaved fibre end
FRONT_REFLECTANCE = -40.0
ATTENUATION = {1310: 0.35, 1490: 0.25, 1550: 0.20, 1625: 0.23, 1650: 0.24}   # dB/km
FIRMWARE = '150101'          # OTDR firmware version (--firmware)
AUTO_RANGE_KM = 5            # range the module picks for this fibre when auto range is on

OPM_POWER = {850: -20.50, 1310: -8.25, 1490: -15.10, 1550: -10.40, 1610: -25.00}   # dBm
CWDM_CHANNELS = range(1271, 1612, 20)                                               # 18 channels


def frame(fid, cmd, payload=b''):
    """Reply frame: start, body length, id, command, payload, then FF FF FC FD."""
    return struct.pack('>HHHH', 0xAB4F, len(payload) + 4, fid, cmd) + payload + b'\xff\xff\xfc\xfd'


def text(s, n=8):
    return s.encode('ascii').ljust(n, b'\0')[:n]


def i32(v):
    return struct.pack('>i', int(v))


class Otdr:
    """The OTDR module. Settings are kept under their set command: wavelength nm, pulse width ns,
    range km, average s, thresholds dB*1000, IOR*10^6, auto range 1/0."""

    def __init__(self):
        self.set = {288: 1550, 289: 100, 290: 20, 291: 10, 293: 1000, 294: 100, 295: 5000,
                    296: 1468200, 298: 0}
        self.scan_start = self.scan_end = 0.0

    def power_off(self):
        self.scan_end = 0.0

    # --- the model -------------------------------------------------------------------------
    def span_km(self):
        return AUTO_RANGE_KM if self.set[298] else max(self.set[290], 1)

    def ior(self):
        return max(self.set[296], 1000000) / 1e6

    def sample_m(self):
        return self.span_km() * 1000.0 / SAMPLES

    def freq_hz(self):
        return int(round(LIGHT / (2 * self.ior() * self.sample_m())))

    def alpha(self):
        return ATTENUATION.get(self.set[288], 0.25)

    def events(self):
        """(sample index, distance m, type, loss, reflectance) of the events within the span."""
        dx = self.sample_m()
        return [(int(round(km * 1000 / dx)), km * 1000, t, loss, refl)
                for km, t, loss, refl in FIBRE if km < self.span_km()]

    def pulse_samples(self):
        """Length of the light pulse in the fibre, in samples."""
        return max(1, int(round(LIGHT * self.set[289] * 1e-9 / (2 * self.ior()) / self.sample_m())))

    def trace(self, count):
        """Raw samples, 0.001 dB a count, higher is more light."""
        dx, pulse, events = self.sample_m(), self.pulse_samples(), self.events()
        top = 25 + 5 * math.log10(max(self.set[289], 1) / 10.0)   # backscatter at 0 km, dB over noise
        averaged = min(time.time(), self.scan_end) - self.scan_start
        noise = 1.0 / math.sqrt(1 + 10 * max(averaged, 0))        # averaging lowers the noise
        peaks = [(0, FRONT_REFLECTANCE)] + [(i, r) for i, _, t, _, r in events if t != 'N']
        end = min([i for i, _, t, _, _ in events if t == 'E'] + [count])
        rnd, out = random.Random(), []
        for i in range(count):
            backscatter = top - self.alpha() * i * dx / 1000 - sum(e[3] for e in events if e[0] < i)
            level = backscatter if i <= end else -99.0
            for j, r in peaks:                                 # a reflection lasts one pulse
                if j <= i < j + pulse:
                    level = backscatter + 0.5 * (r + 60)
            lin = 10 ** (level / 10) + abs(rnd.gauss(0, noise))
            out.append(min(65535, int(1000 * (max(10 * math.log10(lin), -5) + 10))))
        return out

    # --- requests --------------------------------------------------------------------------
    def answer(self, cmd, fid, data):
        if cmd in self.set:                                   # sets: store, echo the value
            self.set[cmd] = data
            return i32(data)
        gets = {32: 288, 33: 289, 35: 291, 37: 293, 38: 294, 39: 295, 40: 296, 42: 298}
        if cmd in gets:
            return i32(self.set[gets[cmd]])
        if cmd == 34:
            return i32(self.span_km())
        if cmd == 1:
            return i32(10470001)
        if cmd == 2:
            return text('SIM-OTDR')
        if cmd == 3:
            return text('HW1.0')
        if cmd == 4:
            return text(FIRMWARE)
        if cmd == 5:
            return text('SP1230A')                           # 1310, 1550, 1625 nm; pulse table A
        if cmd == 16:
            return i32(1 if time.time() < self.scan_end else 0)
        if cmd == 47:
            return i32(self.freq_hz())
        if cmd in (321, 322):                                # averaged scan / one realtime trace
            self.scan_start = time.time()
            self.scan_end = self.scan_start + max(self.set[291] if cmd == 321 else 0, 0.3)
            return b''
        if cmd == 323:
            self.scan_end = min(self.scan_end, time.time())
            return b''
        if cmd == 80:                                        # samples 0 .. idEnd*256-1
            return struct.pack('>%dH' % ((fid & 0xFF) * 256), *self.trace((fid & 0xFF) * 256))
        if cmd == 81:
            pulse = self.pulse_samples()
            return b''.join(struct.pack('>iHHHH', int(round(m)), i, min(i + pulse, 65535),
                                        int(round(loss * 1000)), ord(t))
                            for i, m, t, loss, _ in self.events())
        if cmd == 82:
            ends = [m for _, m, t, _, _ in self.events() if t == 'E']
            return i32(round(ends[0] if ends else self.span_km() * 1000))
        if cmd == 83:
            length = max([m for _, m, _, _, _ in self.events()] + [0])
            return i32(round(1000 * (self.alpha() * length / 1000 + sum(e[3] for e in self.events()))))
        if cmd in (85, 86):                                  # reflectance, (unused), attenuation
            return b''.join(struct.pack('>HHH', int(round(-r * 100)), 0, int(round(self.alpha() * 1000)))
                            for _, _, _, _, r in self.events())
        return b''


class OpmBoard:
    """The OPM board: power meter, CWDM meter, SFP slot and the two light sources."""

    def __init__(self, sfp_file):
        self.sfp_file = sfp_file
        self.cwdm_end = 0.0

    def power_off(self):
        self.cwdm_end = 0.0

    def eeprom(self):
        """SFF-8472 A0h bytes 0-95; all zero (wavelength 0) when no module is inserted."""
        rom = bytearray(96)
        if os.path.exists(self.sfp_file):
            rom[0:3] = b'\x03\x04\x07'                       # SFP, SFP+ family, LC connector
            with open(self.sfp_file, 'rb') as f:             # the file may hold the vendor name
                rom[20:36] = (f.read()[:16] or b'STANDIN OPTICS').ljust(16)  # text fields are space padded
            rom[40:56] = b'SFP-1310-10'.ljust(16)
            rom[60:62] = struct.pack('>H', 1310)
            rom[68:84] = b'SN0001'.ljust(16)
        return bytes(rom)

    def answer(self, cmd, fid, data):
        if cmd in (373, 374):                                # source LD, red LD: 1 on, 0 off
            return i32(data)
        if cmd == 5:
            return text('CWDM')
        if cmd == 16:
            return i32(1 if time.time() < self.cwdm_end else 0)
        if cmd == 325:
            self.cwdm_end = time.time() + 0.5
            return b''
        if cmd == 119:                                       # power at the wavelength in the id
            return struct.pack('>Hh', fid, int(round(OPM_POWER.get(fid, -60.0) * 100)))
        if cmd == 120:                                       # light on the upper 8 channels only
            return b''.join(struct.pack('>h', -500 - 25 * (ch - 1471) // 20 if ch >= 1471 else -4500)
                            for ch in CWDM_CHANNELS)
        if cmd == 121:                                       # SFP TX, RX power
            inserted = os.path.exists(self.sfp_file)
            return struct.pack('>hh', -520 if inserted else -4000, -975 if inserted else -4000)
        if cmd == 122:
            return self.eeprom()
        return b''


class Port:
    """One pseudo-terminal linked at the path the app opens, answering one frame per request."""

    def __init__(self, link, power_node, device):
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)
        self.link, self.power_node, self.device = link, power_node, device
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(os.ttyname(self.slave), link)
        with open(power_node, 'w') as f:
            f.write('off')
        self.powered, self.buf = False, b''

    def check_power(self):
        """As the app reads it: on when exactly two of the first three bytes are non-zero text."""
        try:
            with open(self.power_node, 'rb') as f:
                on = sum(0 < b < 128 for b in f.read(3)) == 2
        except OSError:
            on = False
        if on != self.powered:                               # switching drops replies not yet read
            self.powered, self.buf = on, b''
            termios.tcflush(self.slave, termios.TCIFLUSH)
            self.device.power_off()

    def serve(self):
        data = os.read(self.master, 65536)
        if not self.powered:
            return
        self.buf += data
        while True:
            start = self.buf.find(b'\xab\x4f')               # zero filler before a frame is skipped
            if start < 0:
                self.buf = self.buf[-1:] if self.buf.endswith(b'\xab') else b''
                return
            self.buf = self.buf[start:]
            if len(self.buf) < 8:
                return
            size = 8 + struct.unpack('>H', self.buf[2:4])[0]
            if len(self.buf) < size:
                return
            request, self.buf = self.buf[:size], self.buf[size:]
            _, _, fid, cmd = struct.unpack('>HHHH', request[:8])
            value = struct.unpack('>i', request[8:12])[0] if size >= 16 else 0
            payload = self.device.answer(cmd, fid, value)
            if cmd == 16 and payload != i32(0):
                time.sleep(BUSY_REPLY_DELAY)
            os.write(self.master, frame(fid, cmd, payload))

    def close(self):
        for path in (self.link, self.power_node):
            if os.path.lexists(path):
                os.remove(path)


def main():
    global FIRMWARE
    env = os.environ.get
    parser = argparse.ArgumentParser(description='Stand-in for the OTDR module and OPM board.')
    parser.add_argument('--otdr', default=env('INSTRUMENT_OTDR', '/dev/ttyUSB0'))
    parser.add_argument('--opm', default=env('INSTRUMENT_OPM', '/dev/ttySAC0'))
    parser.add_argument('--otdr-power', default=env('INSTRUMENT_OTDR_POWER', '/dev/otdr'))
    parser.add_argument('--opm-power', default=env('INSTRUMENT_OPM_POWER', '/dev/opm'))
    parser.add_argument('--sfp-file', default=env('INSTRUMENT_SFP_FILE', '/tmp/instrument-sfp'))
    parser.add_argument('--firmware', default=env('INSTRUMENT_FIRMWARE', FIRMWARE))
    args = parser.parse_args()
    FIRMWARE = args.firmware

    for sig in (signal.SIGTERM, signal.SIGINT):
        signal.signal(sig, lambda *_: sys.exit(0))
    ports = []
    try:
        ports.append(Port(args.otdr, args.otdr_power, Otdr()))
        ports.append(Port(args.opm, args.opm_power, OpmBoard(args.sfp_file)))
        print('instrument stand-in ready: %s, %s' % (args.otdr, args.opm), flush=True)
        while True:
            ready = select.select([p.master for p in ports], [], [], 0.2)[0]
            for port in ports:
                port.check_power()
                if port.master in ready:
                    port.serve()
    finally:
        for port in ports:
            port.close()


if __name__ == '__main__':
    main()
