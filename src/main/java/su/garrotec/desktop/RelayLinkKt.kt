package su.garrotec.desktop
