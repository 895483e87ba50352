#!/usr/bin/env bash
# Tuner stand-in, not part of the app: sends each line of the files named (or of standard input) as one
# UDP datagram, as the FM tuner on the network does. HOST and PORT set the target (localhost, 9100), DELAY
# the seconds between two readings (1). Example: bash stubs/tuner.sh stubs/readings.txt
host=${HOST:-localhost} port=${PORT:-9100}
cat "$@" | while IFS= read -r line; do
  [ -n "$line" ] || continue
  printf '%s' "$line" > "/dev/udp/$host/$port"
  sleep "${DELAY:-1}"
done
