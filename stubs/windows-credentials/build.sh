#!/bin/sh
# Builds the Credential Manager stand-in as libAdvapi32.so into the directory given (default: current directory).
set -e
out=${1:-.}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libAdvapi32.so" "$(dirname "$0")/advapi32.c"
