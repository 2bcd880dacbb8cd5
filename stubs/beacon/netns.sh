#!/bin/bash
# The network namespace of the beacon peer (gloryBeacon.BeaconPeerStandIn, the other till that shares the Glory
# machine): both tills' beacons use UDP port 12030, so the peer gets its own namespace "glorypeer", joined to
# this one by a veth pair: this machine is 10.30.0.1 there, the peer 10.30.0.2 (SAM's slaveAddress). Run as root.
# Usage: stubs/beacon/netns.sh up|down
set -e
case "$1" in
up)
	ip netns exec glorypeer true 2>/dev/null && exit 0
	ip netns add glorypeer
	ip link add beacon0 type veth peer name beacon1
	ip link set beacon1 netns glorypeer
	ip addr add 10.30.0.1/24 dev beacon0
	ip link set beacon0 up
	ip netns exec glorypeer ip addr add 10.30.0.2/24 dev beacon1
	ip netns exec glorypeer ip link set beacon1 up
	ip netns exec glorypeer ip link set lo up
	;;
down)
	ip netns del glorypeer 2>/dev/null || true
	ip link del beacon0 2>/dev/null || true
	;;
*)
	echo "usage: $0 up|down" >&2
	exit 2
	;;
esac
