#!/usr/bin/env bash
# Makes R (for the app and for every unpacked library that has resources) and the binary resources
# (target/resources.ap_) that Robolectric loads, with Debian's aapt against Debian's framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
libs=../libs/target/unpacked
gen=target/generated-sources/r
mkdir -p "$gen" target
args=()
pkgs=()
for d in "$libs"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d ../src/main/assets ] && assets=(-A ../src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F target/resources.ap_
