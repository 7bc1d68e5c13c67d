package com.google.android.gms.internal;

/**
 * Stand-in for Play services' internal state holder read and written by jm, kc, la, md and on:
 * only the fields those classes use, as plain int words.
 */
public class zzca {
    public int zzaaa, zzaab, zzaac, zzaad, zzaae, zzaaf, zzaag, zzaah;
    public int zzaai, zzaaj, zzaak, zzaal, zzaam, zzaan, zzaao, zzaap;
    public int zzaaq, zzaar, zzaas, zzaat, zzaau, zzaav, zzaaw, zzaax;
    public int zzaay, zzaaz, zzaba, zzabb, zzabc, zzabd, zzabe, zzabf;
    public int zzabg, zzabh, zzabi, zzabj, zzabk, zzabl, zzabm, zzabn;
    public int zzabo, zzabp, zzabq, zzabr, zzabs, zzabt, zzabu, zzabv;
    public int zzabw, zzabx, zzaby, zzabz, zzaca, zzacb, zzacc, zzacd;
    public int zzace, zzacf, zzacg, zzach, zzaci, zzacj, zzack, zzacl;
    public int zzacm, zzacn, zzaco, zzacp, zzacq, zzacr, zzacs, zzact;
    public int zzacu, zzacv, zzacw, zzacx, zzacy, zzacz, zzada, zzadb;
    public int zzadc, zzadd, zzade, zzadf, zzadg, zzadh, zzadi, zzadj;
    public int zzadk, zzadl, zzadm, zzadn, zzado, zzadp, zzadq, zzadr;
    public int zzads, zzadt, zzadu, zzadv, zzadw, zzadx, zzady, zzadz;
    public int zzaea, zzaeb, zzaec, zzaed, zzaee, zzaef, zzaeg, zzaeh;
    public int zzaei, zzaej, zzaek, zzael, zzaem, zzaen, zzaeo, zzaep;
    public int zzaeq, zzaer, zzaes, zzaet, zzaeu, zzaev, zzaew, zzaex;
    public int zzaey, zzaez, zzafa, zzafb, zzafc, zzafd, zzafe, zzaff;
    public int zzafg, zzafh, zzafi, zzafj, zzafk, zzafl, zzafm, zzafn;
    public int zzafo, zzafp, zzafq, zzafr, zzafs, zzaft, zzafu, zzafv;
    public int zzafw, zzafx, zzafy, zzafz, zzaga, zzagb, zzagc, zzagd;
    public int zzage, zzagf, zzagg, zzagh, zzagi, zzagj, zzagk, zzagl;
    public int zzagm, zzagn, zzago, zzzc, zzzd, zzze, zzzf, zzzg;
    public int zzzh, zzzi, zzzj, zzzk, zzzl, zzzm, zzzn, zzzo;
    public int zzzp, zzzq, zzzr, zzzs, zzzt, zzzu, zzzv, zzzw;
    public int zzzx, zzzy, zzzz;
}
