#!/usr/bin/env python3
"""Stand-in for the internet hosts that the sample playlists name: a Shoutcast-style radio
station (live stream /stream, status page /7.html, playlist /radio.m3u) and a podcast host
(feed /podcast.rss, episode /tone.mp3). It serves the files in radio/ next to this script,
on 127.0.0.1 only.

    python3 stubs/radio_host.py 8650 [--stream-seconds 300] [--max-listeners 32]

In radio.m3u and podcast.rss, "localhost:PORT" is replaced by the port served on.
"""
import argparse
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "radio")
TYPES = {".mp3": "audio/mpeg", ".m3u": "audio/x-mpegurl", ".rss": "application/rss+xml",
                  ".html": "text/html"}
SONG_TITLE = "Test tone"
# Layer III bitrates (kbit/s) by the header's 4-bit index: MPEG-1, then MPEG-2 and 2.5.
MP3_KBPS = ([0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0],
            [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0])


def mp3_kbps(data):
    """Bitrate of the first MPEG Layer III frame after any ID3v2 tag; 128 when unknown."""
    pos = 0
    if data[:3] == b"ID3" and len(data) > 10:
        pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
    while pos + 3 < len(data):
        if data[pos] == 0xff and (data[pos + 1] & 0xe6) == 0xe2:
            kbps = MP3_KBPS[0 if data[pos + 1] & 0x18 == 0x18 else 1][data[pos + 2] >> 4]
            if kbps:
                return kbps
        pos += 1
    return 128


class Station:
    """The listener counts that /7.html reports."""

    def __init__(self, max_listeners):
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.max = max_listeners
        self.clients = set()

    def join(self, client):
        with self.lock:
            if self.current >= self.max:
                return False
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.clients.add(client)
            return True

    def leave(self):
        with self.lock:
            self.current -= 1

    def status_line(self, on_air, kbps):
        with self.lock:
            return "%d,%d,%d,%d,%d,%d,%s" % (self.current, 1 if on_air else 0, self.peak, self.max,
                                                                            len(self.clients), kbps, SONG_TITLE)


class Handler(BaseHTTPRequestHandler):
    server_version = "RadioHost/1.0"

    def send_bytes(self, body, ctype, code=200):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def tone(self):
        path = os.path.join(ROOT, "tone.mp3")
        if not os.path.isfile(path):
            return None
        with open(path, "rb") as f:
            return f.read()

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/stream":
            return self.stream()
        if path == "/7.html":
            tone = self.tone()
            line = self.server.station.status_line(tone is not None, mp3_kbps(tone) if tone else 0)
            return self.send_bytes(("<html><body>%s</body></html>" % line).encode(), "text/html")
        name = os.path.basename(path)
        full = os.path.join(ROOT, name)
        if not name or not os.path.isfile(full):
            return self.send_bytes(b"<html><body>404 Not Found</body></html>", "text/html", 404)
        with open(full, "rb") as f:
            body = f.read()
        ext = os.path.splitext(name)[1]
        if ext in (".m3u", ".rss"):
            body = body.replace(b"localhost:PORT", b"localhost:%d" % self.server.server_address[1])
        self.send_bytes(body, TYPES.get(ext, "application/octet-stream"))

    def stream(self):
        """Sends the tone in a loop, at its own bitrate, for at most --stream-seconds."""
        tone = self.tone()
        if tone is None:
            return self.send_bytes(b"<html><body>no source</body></html>", "text/html", 503)
        station = self.server.station
        if not station.join(self.client_address[0]):
            return self.send_bytes(b"<html><body>server full</body></html>", "text/html", 503)
        try:
            kbps = mp3_kbps(tone)
            self.send_response(200)
            self.send_header("Content-Type", "audio/mpeg")
            self.send_header("icy-name", "Local test radio")
            self.send_header("icy-br", str(kbps))
            self.send_header("Connection", "close")
            self.end_headers()
            if self.command == "HEAD":
                return
            chunk = kbps * 1000 // 8 // 4  # a quarter second of audio
            start = time.monotonic()
            sent = 0
            while time.monotonic() - start < self.server.stream_seconds:
                pos = sent % len(tone)
                self.wfile.write(tone[pos:pos + chunk])
                sent += min(chunk, len(tone) - pos)
                ahead = sent * 8 / (kbps * 1000) - (time.monotonic() - start)
                if ahead > 0:
                    time.sleep(ahead)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            station.leave()
            self.close_connection = True


def main():
    parser = argparse.ArgumentParser(description="Local radio and podcast host for the sample playlists.")
    parser.add_argument("port", type=int, help="port to listen on, on 127.0.0.1 (the samples use 8650)")
    parser.add_argument("--stream-seconds", type=float, default=300, help="length of each /stream response")
    parser.add_argument("--max-listeners", type=int, default=32, help="concurrent /stream listeners allowed")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.station = Station(args.max_listeners)
    server.stream_seconds = args.stream_seconds
    print("Serving %s on http://127.0.0.1:%d/" % (ROOT, server.server_address[1]), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
