# Stand-in for the GitHub CLI: puts stubs/gh first on PATH for login shells (BASH_ENV), which /etc/profile resets.
PATH="${BASH_SOURCE[0]%/*}:$PATH"
