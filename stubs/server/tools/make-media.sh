#!/usr/bin/env bash
# Stand-in: tool of stubs/server (the stand-in of the app's REST host). Remakes the media files
# the stand-in serves from stubs/server/data: images and a PDF (MakeMedia.java, needs a JDK with
# fonts) and three short test-pattern videos as MP4, as an MPEG-TS segment for HLS, and a JPEG
# thumbnail (needs ffmpeg: apt-get install ffmpeg). The results are committed; the server needs
# neither tool to run.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
data="${1:-$here/../data}"
mkdir -p "$data/media" "$data/documents"

java -Djava.awt.headless=true "$here/MakeMedia.java" "$data"

make_video() { # name lavfi-source tone-hz
  local name="$1" src="$2" hz="$3" m="$data/media"
  ffmpeg -v error -y -f lavfi -i "$src=size=320x240:rate=15:duration=3" \
    -f lavfi -i "sine=frequency=$hz:sample_rate=44100:duration=3" \
    -c:v libx264 -profile:v baseline -level 3.0 -pix_fmt yuv420p -b:v 120k -g 15 \
    -c:a aac -b:a 48k -ac 1 -shortest -movflags +faststart "$m/$name.mp4"
  ffmpeg -v error -y -i "$m/$name.mp4" -c copy -bsf:v h264_mp4toannexb -f mpegts "$m/$name.ts"
  ffmpeg -v error -y -i "$m/$name.mp4" -frames:v 1 -q:v 4 "$m/$name-thumb.jpg"
}
make_video intro testsrc 440
make_video closing smptebars 660
make_video scenario testsrc2 330
ls -l "$data/media" "$data/documents"
