#!/usr/bin/env bash
# Starts a Samba server (Debian's smbd, run as root) for the SMB location tests and for trying SMB
# locations by hand: bound to the loopback address only, SMB1 (NT1, NTLMv1, for jcifs) up to SMB3,
# one share "comics" on the folder /tmp/cdisplay-smb (the tests write their comics there) and one
# user "cdisplay" with password "cdisplay", made for the run. The location is then
# smb://cdisplay:cdisplay@127.0.0.1/comics/. Its private smb.conf, state and log are in
# /tmp/cdisplay-smbd. Needs `apt-get install -y samba`. Argument "stop" stops it.
set -euo pipefail
run=/tmp/cdisplay-smbd
share=/tmp/cdisplay-smb
if [ -f $run/smbd.pid ]; then kill "$(cat $run/smbd.pid)" 2>/dev/null || true; sleep 1; fi
[ "${1:-}" = stop ] && exit 0
mkdir -p $run/private $run/lock $run/state $run/cache $share
chmod 1777 $share
cat > $run/smb.conf <<EOF
[global]
  interfaces = lo
  bind interfaces only = yes
  smb ports = 445 139
  server min protocol = NT1
  ntlm auth = ntlmv1-permitted
  lanman auth = no
  disable netbios = yes
  server role = standalone server
  passdb backend = tdbsam:$run/private/passdb.tdb
  private dir = $run/private
  lock directory = $run/lock
  state directory = $run/state
  cache directory = $run/cache
  pid directory = $run
  log file = $run/log.smbd
  load printers = no
  printing = bsd
  printcap name = /dev/null
[comics]
  path = $share
  read only = no
  valid users = cdisplay
EOF
id cdisplay >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin cdisplay
printf 'cdisplay\ncdisplay\n' | smbpasswd -c $run/smb.conf -s -a cdisplay >/dev/null
smbd -D -s $run/smb.conf
for i in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && { echo "smbd: smb://cdisplay:cdisplay@127.0.0.1/comics/ on $share"; exit 0; }
  sleep 0.2
done
echo "smbd did not start; see $run/log.smbd" >&2
exit 1
