#!/usr/bin/env python3
"""Stand-in IP camera for trying the app's network scan on this machine (no real cameras here).

Listens on the loopback address given as first argument and answers what the scan asks:
  - HTTP page on port 80 (--http PORT), plus any extra TCP ports (--ports 8000,37777) that just accept;
  - RTSP on 554: answers OPTIONS (and any request) with "RTSP/1.0 200 OK";
  - WS-Discovery on 239.255.255.250:3702: answers a Probe with a ProbeMatch carrying its XAddrs and name scope;
  - mDNS on 224.0.0.251:5353: announces "<name>._rtsp._tcp.local" at start and answers PTR queries for it.
Multicast parts need the loopback multicast route: run inside a network namespace (see README).
Usage: python3 stubs/camera/camera.py 127.0.0.21 --name "Front Door" [--http 80] [--ports 8000]
"""
import argparse, socket, struct, threading, uuid, re
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

a = argparse.ArgumentParser()
a.add_argument("ip"); a.add_argument("--name", default="Stand-in Camera")
a.add_argument("--http", type=int, default=80); a.add_argument("--rtsp", type=int, default=554)
a.add_argument("--ports", default="")
args = a.parse_args()
IP, NAME = args.ip, args.name
HOST = re.sub(r"[^A-Za-z0-9-]", "-", NAME) + ".local"
LO = socket.if_nametoindex("lo")

def serve_tcp(port, handle):
    s = socket.socket(); s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    s.bind((IP, port)); s.listen(16)
    def loop():
        while True:
            c, _ = s.accept()
            threading.Thread(target=handle, args=(c,), daemon=True).start()
    threading.Thread(target=loop, daemon=True).start()

def rtsp(c):
    with c:
        req = c.recv(2048).decode(errors="replace")
        cseq = re.search(r"CSeq:\s*(\d+)", req, re.I)
        c.sendall(("RTSP/1.0 200 OK\r\nCSeq: %s\r\nServer: %s\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n"
                   % (cseq.group(1) if cseq else "0", NAME)).encode())

class Page(BaseHTTPRequestHandler):
    def do_GET(self):
        body = ("<html><head><title>%s</title></head><body><h1>%s</h1><p>Stand-in camera at %s</p></body></html>"
                % (NAME, NAME, IP)).encode()
        self.send_response(200); self.send_header("Content-Type", "text/html"); self.send_header("Content-Length", str(len(body)))
        self.end_headers(); self.wfile.write(body)

def mcast_socket(group, port):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1); s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEPORT, 1)
    s.bind(("", port))
    s.setsockopt(socket.IPPROTO_IP, socket.IP_ADD_MEMBERSHIP, struct.pack("4s4si", socket.inet_aton(group), socket.inet_aton("0.0.0.0"), LO))
    return s

def reply_socket():
    r = socket.socket(socket.AF_INET, socket.SOCK_DGRAM); r.bind((IP, 0))
    r.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(IP))
    return r

def ws_discovery():
    s, r = mcast_socket("239.255.255.250", 3702), reply_socket()
    while True:
        data, src = s.recvfrom(65535)
        xml = data.decode(errors="replace")
        if "Probe" not in xml or "ProbeMatch" in xml: continue
        mid = re.search(r"MessageID[^>]*>([^<]+)<", xml)
        m = ('<?xml version="1.0" encoding="UTF-8"?><e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" '
             'xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" '
             'xmlns:dn="http://www.onvif.org/ver10/network/wsdl"><e:Header><w:MessageID>uuid:%s</w:MessageID>'
             '<w:RelatesTo>%s</w:RelatesTo><w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action>'
             '</e:Header><e:Body><d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types>'
             '<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/%s</d:Scopes>'
             '<d:XAddrs>http://%s/onvif/device_service</d:XAddrs></d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>'
             % (uuid.uuid4(), mid.group(1) if mid else "", NAME.replace(" ", "%20"), IP))
        r.sendto(m.encode(), src)

def dns_name(n):
    return b"".join(bytes([len(l)]) + l.encode() for l in n.split(".")) + b"\0"

def rr(name, typ, data, ttl=120):
    return dns_name(name) + struct.pack(">HHIH", typ, 0x8001 if typ != 12 else 1, ttl, len(data)) + data

SERVICE = "_rtsp._tcp.local"
INSTANCE = NAME + "." + SERVICE

def mdns_answer(qid=0):
    ans = [rr(SERVICE, 12, dns_name(INSTANCE)),
           rr(INSTANCE, 33, struct.pack(">HHH", 0, 0, args.rtsp) + dns_name(HOST)),
           rr(HOST, 1, socket.inet_aton(IP))]
    return struct.pack(">HHHHHH", qid, 0x8400, 0, len(ans), 0, 0) + b"".join(ans)

def question_names(d):
    names, i = [], 12
    for _ in range(struct.unpack(">H", d[4:6])[0]):
        labels = []
        while d[i]:
            labels.append(d[i + 1:i + 1 + d[i]].decode(errors="replace")); i += d[i] + 1
        names.append(".".join(labels).lower()); i += 5
    return names

def mdns():
    s, r = mcast_socket("224.0.0.251", 5353), reply_socket()
    r.sendto(mdns_answer(), ("224.0.0.251", 5353))            # announcement
    while True:
        d, src = s.recvfrom(9000)
        try:
            if struct.unpack(">H", d[2:4])[0] & 0x8000: continue  # a response, not a query
            names = question_names(d)
        except Exception:
            continue
        if SERVICE.lower() in names or HOST.lower() in names:
            # A query from a port other than 5353 gets its answer directly (RFC 6762 legacy unicast).
            r.sendto(mdns_answer(struct.unpack(">H", d[:2])[0]), src if src[1] != 5353 else ("224.0.0.251", 5353))

serve_tcp(args.rtsp, rtsp)
for p in filter(None, args.ports.split(",")):
    serve_tcp(int(p), lambda c: c.close())
for f in (ws_discovery, mdns):
    threading.Thread(target=f, daemon=True).start()
print("camera %r on %s: http %d, rtsp %d, extra [%s], ws-discovery, mdns" % (NAME, IP, args.http, args.rtsp, args.ports), flush=True)
ThreadingHTTPServer((IP, args.http), Page).serve_forever()
