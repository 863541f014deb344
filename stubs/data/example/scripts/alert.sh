#!/bin/sh
# Example script: prints its arguments and what it reads on stdin.
echo "arguments: $*"
cat
