#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, res/ kept) and runs Debian's aapt
# over the app's resources and theirs: R classes into target/generated-sources/r, resources into target/resources.ap_.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar-res/$name"
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$dir/classes.jar" ]; then
		(cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$package" ] && packages+=("$package")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-I "$framework" \
	-J "$target/generated-sources/r" \
	-F "$target/resources.ap_"
