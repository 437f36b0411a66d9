#!/bin/sh
# Stand-in for the site's dispersion model launcher runConcNoCtrl.csh, which
# the script server runs for ModelRunnerWindow (DispersionModelPanel) as
#   runConcNoCtrl.csh CLIENT LOCALIZATION MODEL -t YY M D H MIN
#     -lh N (LAT LON HEIGHT)... -r HOURS -ty average -p N (ID GRAMSPERHOUR HOURS)...
# Without the model it checks the request, writes it to $MODEL_OUTPUT_DIR
# (default fsl/data/models under the script server's working folder) as
# CLIENT_MODEL_YYMMDDHHMM.conc and prints what it wrote.  Put stubs/bin on
# the script server's PATH.
if [ $# -lt 9 ] || [ "$4" != "-t" ]; then
	echo "usage: runConcNoCtrl.csh CLIENT LOCALIZATION MODEL -t YY M D H MIN -lh N ... -r HOURS -ty TYPE -p N ..."
	exit 2
fi
client=$1; localization=$2; model=$3
start=$(printf '%02d%02d%02d%02d%02d' $5 $6 $7 $8 $9)
shift 9
dir="${MODEL_OUTPUT_DIR:-fsl/data/models}"
mkdir -p "$dir" || exit 1
out="$dir/${client}_${model}_$start.conc"
(
	echo "client $client"
	echo "localization $localization"
	echo "model $model"
	echo "start $start"
	while [ $# -gt 0 ]; do
		case "$1" in
		-lh)
			n=$2; shift 2
			i=0
			while [ $i -lt $n ]; do
				[ $# -ge 3 ] || { echo "runConcNoCtrl.csh: release location missing" >&2; exit 2; }
				echo "release $1 $2 $3"; shift 3; i=$((i + 1))
			done ;;
		-p)
			n=$2; shift 2
			i=0
			while [ $i -lt $n ]; do
				[ $# -ge 3 ] || { echo "runConcNoCtrl.csh: pollutant missing" >&2; exit 2; }
				echo "pollutant $1 $2 g/h $3 h"; shift 3; i=$((i + 1))
			done ;;
		-r) echo "runHours $2"; shift 2 ;;
		-ty) echo "type $2"; shift 2 ;;
		*) echo "runConcNoCtrl.csh: unknown argument $1" >&2; exit 2 ;;
		esac
	done
) > "$out" 2>&1 || { cat "$out"; rm -f "$out"; exit 2; }
echo "Dispersion run of $model for $client written to $out"
cat "$out"
