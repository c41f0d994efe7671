#!/usr/bin/env python3
# Stand-in for the song catalogue server, which can't be had: Python's http.server serves the
# folder stubs/catalogue on 127.0.0.1 at the port of catalogueUrl in src/main/jad/songpage.jad.
# A song is the file named by its id, a name=value line a SongItem field; its media lie beside it.
import functools, http.server, os, re

here = os.path.dirname(os.path.abspath(__file__))
settings = open(os.path.join(here, "..", "src", "main", "jad", "songpage.jad")).read()
port = int(re.search(r"catalogueUrl: http://127\.0\.0\.1:(\d+)/", settings).group(1))
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=os.path.join(here, "catalogue"))
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
