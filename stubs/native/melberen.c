/*
 * Stand-in for the native optimizer library (libmelberen), which can't be had here. It keeps a
 * real parameter set, statistics, model and solution, and solves by a plain seeded random local
 * search; it is not the real solver. The optimizer holds its one solution, so the solution
 * pointer that bestSolution gives is the optimizer's own; collection and array pointers are
 * their expression's.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define F(ret, name, ...) JNIEXPORT ret JNICALL Java_com_melberen_optimizer_EntryPoint_##name(JNIEnv *env, jclass cls, __VA_ARGS__)

enum { T_INT, T_LONG, T_DOUBLE, T_STRING };
enum { INT, FLOAT, INTERVAL, LIST, ARRAY };
enum { INCONSISTENT, INFEASIBLE, FEASIBLE, OPTIMAL };

typedef struct { const char *name; int type; long l; double d; char *s; } Attr;
typedef struct { int n; Attr a[13]; } Attrs;

typedef struct Expr {
    int kind, nops, count, cap;
    long lo, hi, a, b;          /* int and interval domains; int value a, interval value [a, b] */
    double flo, fhi, d;         /* float domain and value */
    long *items;                /* list value */
    struct Expr **ops;          /* array operands */
} Expr;

typedef struct { Expr *e; int max; long ithr; double dthr; } Obj;

typedef struct {
    Attrs params, stats;
    Expr **exprs;
    int n;
    Obj *objs;
    int nobj;
    jobject hook;
} Opt;

static void *fail(JNIEnv *env, const char *method, const char *explanation) {
    jclass c = (*env)->FindClass(env, "com/melberen/optimizer/HxException");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
    /* 0 is HxErrorCode.Api.ordinal() */
    jobject e = (*env)->NewObject(env, c, init, 0, (*env)->NewStringUTF(env, "native"),
                                  (*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, explanation), -1);
    (*env)->Throw(env, e);
    return NULL;
}

static jbyteArray bytes(JNIEnv *env, const char *s) {
    jsize n = (jsize)strlen(s) + 1;
    jbyteArray r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *)s);
    return r;
}

/* ---------- attribute sets ---------- */

static void put(Attrs *s, const char *name, int type, long l, double d) {
    Attr *a = &s->a[s->n++];
    a->name = name, a->type = type, a->l = l, a->d = d, a->s = type == T_STRING ? strdup("") : NULL;
}

static Attr *lookup(Attrs *s, const char *name) {
    for (int i = 0; i < s->n; i++)
        if (!strcmp(s->a[i].name, name)) return &s->a[i];
    return NULL;
}

static Attr *find(JNIEnv *env, jlong p, jbyteArray name) {
    char buf[128] = "";
    jsize n = (*env)->GetArrayLength(env, name);
    (*env)->GetByteArrayRegion(env, name, 0, n < 127 ? n : 127, (jbyte *)buf);
    return lookup((Attrs *)p, buf);
}

/* The attribute of that name and type, or NULL with an HxException thrown. */
static Attr *attr(JNIEnv *env, jlong p, jbyteArray name, int type) {
    Attr *a = find(env, p, name);
    if (!a) return fail(env, "attrs", "Unknown attribute");
    if (a->type != type) return fail(env, "attrs", "Wrong attribute type");
    return a;
}

F(jboolean, attrsIsDefined, jlong p, jbyteArray name) { return find(env, p, name) != NULL; }

F(jint, attrsGetInt, jlong p, jbyteArray name) { Attr *a = attr(env, p, name, T_INT); return a ? (jint)a->l : 0; }
F(jlong, attrsGetLong, jlong p, jbyteArray name) { Attr *a = attr(env, p, name, T_LONG); return a ? a->l : 0; }
F(jdouble, attrsGetDouble, jlong p, jbyteArray name) { Attr *a = attr(env, p, name, T_DOUBLE); return a ? a->d : 0; }
F(jbyteArray, attrsGetString, jlong p, jbyteArray name) { Attr *a = attr(env, p, name, T_STRING); return a ? bytes(env, a->s) : NULL; }
F(void, attrsSetInt, jlong p, jbyteArray name, jint v) { Attr *a = attr(env, p, name, T_INT); if (a) a->l = v; }
F(void, attrsSetLong, jlong p, jbyteArray name, jlong v) { Attr *a = attr(env, p, name, T_LONG); if (a) a->l = v; }
F(void, attrsSetDouble, jlong p, jbyteArray name, jdouble v) { Attr *a = attr(env, p, name, T_DOUBLE); if (a) a->d = v; }

F(void, attrsSetString, jlong p, jbyteArray name, jbyteArray v) {
    Attr *a = attr(env, p, name, T_STRING);
    if (!a) return;
    jsize n = (*env)->GetArrayLength(env, v);
    free(a->s);
    a->s = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, v, 0, n, (jbyte *)a->s);
}

F(jbyteArray, attrsToString, jlong p) {
    Attrs *s = (Attrs *)p;
    char *buf;
    size_t len;
    FILE *f = open_memstream(&buf, &len);
    for (int i = 0; i < s->n; i++) {
        Attr *a = &s->a[i];
        if (a->type == T_DOUBLE) fprintf(f, "%s = %g\n", a->name, a->d);
        else if (a->type == T_STRING) fprintf(f, "%s = %s\n", a->name, a->s);
        else fprintf(f, "%s = %ld\n", a->name, a->l);
    }
    fclose(f);
    jbyteArray r = bytes(env, buf);
    free(buf);
    return r;
}

static long iget(Attrs *s, const char *name) { return lookup(s, name)->l; }
static void iset(Attrs *s, const char *name, long v) { lookup(s, name)->l = v; }
static void dset(Attrs *s, const char *name, double v) { lookup(s, name)->d = v; }

/* ---------- optimizer ---------- */

static const char *counters[] = { "nbAcceptedMoves", "nbImprovingMoves", "nbRejectedMoves", "nbInfeasibleMoves" };
static const char *percents[] = { "percentAcceptedMoves", "percentImprovingMoves", "percentRejectedMoves",
                                  "percentInfeasibleMoves" };

JNIEXPORT jlong JNICALL Java_com_melberen_optimizer_EntryPoint_createOptimizer(JNIEnv *env, jclass cls) {
    Opt *o = calloc(1, sizeof(Opt));
    const char *ints[] = { "seed", "nbThreads", "nbDisplayedObjectives", "nbDisplayedViolatedConstraints",
                           "warningLevel", "timeLimit", "verbosity", "timeBetweenDisplays", "timeBetweenTicks" };
    long defaults[] = { 0, 0, 3, 1, 1, 0, 1, 1, 1 };
    for (int i = 0; i < 9; i++) put(&o->params, ints[i], T_INT, defaults[i], 0);
    put(&o->params, "iterationLimit", T_LONG, 1000000, 0);
    put(&o->params, "iterationBetweenTicks", T_LONG, 1000, 0);
    put(&o->params, "gapLimit", T_DOUBLE, 0, 1e-4);
    put(&o->params, "logFile", T_STRING, 0, 0);
    put(&o->stats, "runningTime", T_INT, 0, 0);
    put(&o->stats, "nbIterations", T_LONG, 0, 0);
    put(&o->stats, "nbMoves", T_LONG, 0, 0);
    for (int i = 0; i < 4; i++) put(&o->stats, counters[i], T_LONG, 0, 0);
    for (int i = 0; i < 4; i++) put(&o->stats, percents[i], T_DOUBLE, 0, 0);
    return (jlong)o;
}

F(void, deleteOptimizer, jlong p) {
    Opt *o = (Opt *)p;
    for (int i = 0; i < o->n; i++) {
        free(o->exprs[i]->items);
        free(o->exprs[i]->ops);
        free(o->exprs[i]);
    }
    free(o->exprs);
    free(o->objs);
    free(lookup(&o->params, "logFile")->s);
    free(o);
}

F(jlong, params, jlong p) { return (jlong)&((Opt *)p)->params; }
F(jlong, stats, jlong p) { return (jlong)&((Opt *)p)->stats; }
F(jlong, bestSolution, jlong p) { return p; }

F(jlong, createNativeLogWriterHook, jobject hook) { return (jlong)(*env)->NewGlobalRef(env, hook); }
F(void, deleteNativeLogWriterHook, jlong hook) { (*env)->DeleteGlobalRef(env, (jobject)hook); }
F(void, setLogWriter, jlong p, jlong hook, jint asciiMode) { ((Opt *)p)->hook = (jobject)hook; }

/* ---------- model ---------- */

static void reset(Expr *e) {
    e->a = e->b = e->lo;
    e->d = e->flo;
    e->count = 0;
}

static jint add(Opt *o, int kind, long lo, long hi, double flo, double fhi) {
    o->exprs = realloc(o->exprs, (o->n + 1) * sizeof(Expr *));
    Expr *e = o->exprs[o->n++] = calloc(1, sizeof(Expr));
    e->kind = kind, e->lo = lo, e->hi = hi, e->flo = flo, e->fhi = fhi;
    reset(e);
    return o->n - 1;
}

/* The expression of that id, of that kind unless kind < 0, or NULL with an HxException thrown. */
static Expr *expr(JNIEnv *env, jlong p, jint id, int kind) {
    Opt *o = (Opt *)p;
    if (id < 0 || id >= o->n) return fail(env, "expr", "Unknown expression");
    if (kind >= 0 && o->exprs[id]->kind != kind) return fail(env, "expr", "The expression is not a decision of this kind");
    return o->exprs[id];
}

F(jint, intVar, jlong p, jlong lo, jlong hi) { return add((Opt *)p, INT, lo, hi, 0, 0); }
F(jint, floatVar, jlong p, jdouble lo, jdouble hi) { return add((Opt *)p, FLOAT, 0, 0, lo, hi); }
F(jint, intervalVar, jlong p, jlong minStart, jlong maxEnd) { return add((Opt *)p, INTERVAL, minStart, maxEnd, 0, 0); }
F(jint, listVar, jlong p, jint n) { return add((Opt *)p, LIST, 0, n, 0, 0); }

F(jint, array, jlong p, jintArray ids) {
    jsize n = (*env)->GetArrayLength(env, ids);
    jint id[n + 1];
    Expr **ops = malloc((n + 1) * sizeof(Expr *));
    (*env)->GetIntArrayRegion(env, ids, 0, n, id);
    for (int i = 0; i < n; i++) {
        if (!(ops[i] = expr(env, p, id[i], -1))) {
            free(ops);
            return -1;
        }
    }
    jint r = add((Opt *)p, ARRAY, 0, 0, 0, 0);
    ((Opt *)p)->exprs[r]->ops = ops;
    ((Opt *)p)->exprs[r]->nops = n;
    return r;
}

F(jboolean, exprIsDecision, jlong p, jint id) {
    Expr *e = expr(env, p, id, -1);
    return e && e->kind != ARRAY;
}

/* ---------- objectives ---------- */

F(void, addObjective, jlong p, jint id, jboolean max) {
    Opt *o = (Opt *)p;
    Expr *e = expr(env, p, id, -1);
    if (!e) return;
    if (e->kind != INT && e->kind != FLOAT) {
        fail(env, "addObjective", "An objective must be an int or float decision");
        return;
    }
    o->objs = realloc(o->objs, (o->nobj + 1) * sizeof(Obj));
    /* No threshold until one is set: the initial one can't be reached. */
    o->objs[o->nobj++] = (Obj){ e, max, max ? LONG_MAX : LONG_MIN, max ? INFINITY : -INFINITY };
}

/* Objective i, of that kind unless kind < 0, or NULL with an HxException thrown. */
static Obj *obj(JNIEnv *env, jlong p, jint i, int kind) {
    Opt *o = (Opt *)p;
    if (i < 0 || i >= o->nobj) return fail(env, "objective", "Objective index out of range");
    if (kind >= 0 && o->objs[i].e->kind != kind) return fail(env, "objective", "The objective is not of this kind");
    return &o->objs[i];
}

static double value(Obj *b) { return b->e->kind == INT ? b->e->a : b->e->d; }

static double bound(Obj *b) {
    Expr *e = b->e;
    return e->kind == INT ? (b->max ? e->hi : e->lo) : (b->max ? e->fhi : e->flo);
}

static double gap(Obj *b) { return fabs(value(b) - bound(b)) / fmax(1, fabs(value(b))); }

static int reached(Obj *b) {
    if (b->e->kind == INT) return b->max ? b->e->a >= b->ithr : b->e->a <= b->ithr;
    return b->max ? b->e->d >= b->dthr : b->e->d <= b->dthr;
}

F(void, setIntObjectiveThreshold, jlong p, jint i, jlong v) { Obj *b = obj(env, p, i, INT); if (b) b->ithr = v; }
F(void, setDoubleObjectiveThreshold, jlong p, jint i, jdouble v) { Obj *b = obj(env, p, i, FLOAT); if (b) b->dthr = v; }
F(jlong, intObjectiveThreshold, jlong p, jint i) { Obj *b = obj(env, p, i, INT); return b ? b->ithr : 0; }
F(jdouble, doubleObjectiveThreshold, jlong p, jint i) { Obj *b = obj(env, p, i, FLOAT); return b ? b->dthr : 0; }
F(jlong, solutionIntObjectiveBound, jlong p, jint i) { Obj *b = obj(env, p, i, INT); return b ? (jlong)bound(b) : 0; }
F(jdouble, solutionDoubleObjectiveBound, jlong p, jint i) { Obj *b = obj(env, p, i, FLOAT); return b ? bound(b) : 0; }
F(jdouble, solutionObjectiveGap, jlong p, jint i) { Obj *b = obj(env, p, i, -1); return b ? gap(b) : 0; }

/* ---------- solution ---------- */

static int violated(Expr *e) {
    if (e->kind == INT) return e->a < e->lo || e->a > e->hi;
    if (e->kind == FLOAT) return e->d < e->flo || e->d > e->fhi;
    if (e->kind == INTERVAL) return e->a < e->lo || e->b > e->hi || e->a > e->b;
    for (int i = 0; e->kind == LIST && i < e->count; i++) {
        if (e->items[i] < 0 || e->items[i] >= e->hi) return 1;
        for (int j = 0; j < i; j++)
            if (e->items[j] == e->items[i]) return 1;
    }
    return 0;
}

static int status(Opt *o) {
    int s = FEASIBLE;
    for (int i = 0; i < o->n; i++) {
        Expr *e = o->exprs[i];
        if (e->lo > e->hi || e->flo > e->fhi) return INCONSISTENT;
        if (violated(e) || isnan(e->d)) s = INFEASIBLE;
    }
    for (int i = 0; s == FEASIBLE && i < o->nobj; i++)
        if (value(&o->objs[i]) != bound(&o->objs[i])) return s;
    return s == FEASIBLE && o->nobj ? OPTIMAL : s;
}

F(void, solutionSetIntValue, jlong p, jint id, jlong v) { Expr *e = expr(env, p, id, INT); if (e) e->a = v; }
F(void, solutionSetDoubleValue, jlong p, jint id, jdouble v) { Expr *e = expr(env, p, id, FLOAT); if (e) e->d = v; }
F(jlong, solutionIntValue, jlong p, jint id) { Expr *e = expr(env, p, id, INT); return e ? e->a : 0; }
F(jdouble, solutionDoubleValue, jlong p, jint id) { Expr *e = expr(env, p, id, FLOAT); return e ? e->d : 0; }

F(void, solutionSetIntervalValue, jlong p, jint id, jobject v) {
    Expr *e = expr(env, p, id, INTERVAL);
    if (!e) return;
    jclass c = (*env)->GetObjectClass(env, v);
    e->a = (*env)->CallLongMethod(env, v, (*env)->GetMethodID(env, c, "getStart", "()J"));
    e->b = (*env)->CallLongMethod(env, v, (*env)->GetMethodID(env, c, "getEnd", "()J"));
}

F(jobject, solutionIntervalValue, jlong p, jint id) {
    Expr *e = expr(env, p, id, INTERVAL);
    if (!e) return NULL;
    jclass c = (*env)->FindClass(env, "com/melberen/optimizer/HxInterval");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(JJ)V"), e->a, e->b);
}

F(jlong, solutionCollectionValue, jlong p, jint id) { return (jlong)expr(env, p, id, LIST); }
F(jlong, solutionArrayValue, jlong p, jint id) { return (jlong)expr(env, p, id, ARRAY); }

F(void, solutionCollectionAdd, jlong p, jint id, jlong v) {
    Expr *e = expr(env, p, id, LIST);
    if (!e) return;
    if (e->count == e->cap) e->items = realloc(e->items, (e->cap = 2 * e->cap + 4) * sizeof(long));
    e->items[e->count++] = v;
}

F(void, solutionCollectionClear, jlong p, jint id) { Expr *e = expr(env, p, id, LIST); if (e) e->count = 0; }
F(jboolean, solutionIsViolated, jlong p, jint id) { Expr *e = expr(env, p, id, -1); return e && violated(e); }
F(jboolean, solutionIsUndefined, jlong p, jint id) { Expr *e = expr(env, p, id, -1); return e && isnan(e->d); }
F(jint, solutionStatus, jlong p) { return status((Opt *)p); }

F(void, solutionClear, jlong p) {
    for (int i = 0; i < ((Opt *)p)->n; i++) reset(((Opt *)p)->exprs[i]);
}

/* ---------- collection and array values ---------- */

F(jint, collectionCount, jlong c) { return ((Expr *)c)->count; }

F(jlong, collectionGet, jlong c, jint i) {
    Expr *e = (Expr *)c;
    if (i >= 0 && i < e->count) return e->items[i];
    fail(env, "collectionGet", "Index out of range");
    return 0;
}

F(jint, arrayCount, jlong a) { return ((Expr *)a)->nops; }

static Expr *element(JNIEnv *env, jlong a, jint i, int kind) {
    Expr *e = (Expr *)a;
    if (i < 0 || i >= e->nops) return fail(env, "array", "Index out of range");
    if (e->ops[i]->kind != kind) return fail(env, "array", "The element is not of this kind");
    return e->ops[i];
}

F(jlong, arrayIntValue, jlong a, jint i) { Expr *e = element(env, a, i, INT); return e ? e->a : 0; }
F(jdouble, arrayDoubleValue, jlong a, jint i) { Expr *e = element(env, a, i, FLOAT); return e ? e->d : 0; }

/* ---------- solve ---------- */

static unsigned long long rnd(unsigned long long *s) {
    unsigned long long z = (*s += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static long pick(unsigned long long *s, long lo, long hi) { return lo + (long)(rnd(s) % ((unsigned long)(hi - lo) + 1)); }

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* Writes a log line, with verbosity above 0, to the log writer's hook (stdout while none was set)
 * and to the log file. */
static void say(JNIEnv *env, Opt *o, FILE *file, const char *fmt, ...) {
    char line[256];
    va_list ap;
    if (iget(&o->params, "verbosity") <= 0) return;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    if (o->hook) {
        jbyteArray b = bytes(env, line);
        jclass c = (*env)->GetObjectClass(env, o->hook);
        (*env)->CallVoidMethod(env, o->hook, (*env)->GetMethodID(env, c, "write", "([B)V"), b);
        (*env)->DeleteLocalRef(env, b);
        (*env)->DeleteLocalRef(env, c);
    } else {
        fputs(line, stdout);
        fflush(stdout);
    }
    if (file) fputs(line, file);
}

static int done(Opt *o, double gapLimit) {
    int thresholds = o->nobj > 0, gaps = o->nobj > 0;
    for (int i = 0; i < o->nobj; i++) {
        thresholds &= reached(&o->objs[i]);
        gaps &= gap(&o->objs[i]) <= gapLimit;
    }
    return thresholds || gaps;
}

/* Above 0 when the objectives, in order of declaration, are better than before, below 0 when worse. */
static int compare(Opt *o, const double *before) {
    for (int i = 0; i < o->nobj; i++) {
        double v = value(&o->objs[i]);
        if (v != before[i]) return (v > before[i]) == o->objs[i].max ? 1 : -1;
    }
    return 0;
}

F(void, solve, jlong p) {
    Opt *o = (Opt *)p;
    Attrs *ps = &o->params;
    const char *path = lookup(ps, "logFile")->s;
    FILE *file = *path && iget(ps, "verbosity") > 0 ? fopen(path, "a") : NULL;
    unsigned long long seed = iget(ps, "seed");
    long limit = status(o) == INCONSISTENT ? 0 : iget(ps, "iterationLimit");
    long timeLimit = iget(ps, "timeLimit"), display = iget(ps, "timeBetweenDisplays");
    double gapLimit = lookup(ps, "gapLimit")->d, start = now(), shown = start, before[o->nobj + 1];
    long it = 0, n[4] = { 0 }; /* accepted, improving, rejected, infeasible */
    Expr *moves[o->n + 1];
    int nm = 0;
    for (int i = 0; i < o->n; i++)
        if (o->exprs[i]->kind <= INTERVAL) moves[nm++] = o->exprs[i];
    say(env, o, file, "Model: %d expressions, %d decisions to move, %d objectives\n", o->n, nm, o->nobj);
    for (; nm && it < limit && !(timeLimit > 0 && now() - start >= timeLimit) && !done(o, gapLimit); it++) {
        Expr *e = moves[rnd(&seed) % nm], old = *e;
        int c;
        for (int i = 0; i < o->nobj; i++) before[i] = value(&o->objs[i]);
        if (e->kind == INT) e->a = pick(&seed, e->lo, e->hi);
        else if (e->kind == FLOAT) e->d = e->flo + (e->fhi - e->flo) * (rnd(&seed) >> 11) * 0x1p-53;
        else {
            long x = pick(&seed, e->lo, e->hi), y = pick(&seed, e->lo, e->hi);
            e->a = x < y ? x : y, e->b = x < y ? y : x;
        }
        if (status(o) < FEASIBLE) n[3]++, *e = old;
        else if ((c = compare(o, before)) < 0) n[2]++, *e = old;
        else n[0]++, n[1] += c > 0;
        if (display > 0 && now() - shown >= display) {
            shown = now();
            say(env, o, file, "[%4.0f s] %ld iterations\n", shown - start, it + 1);
        }
    }
    iset(&o->stats, "runningTime", (long)(now() - start));
    iset(&o->stats, "nbIterations", it);
    iset(&o->stats, "nbMoves", it);
    for (int k = 0; k < 4; k++) {
        iset(&o->stats, counters[k], n[k]);
        dset(&o->stats, percents[k], it ? 100.0 * n[k] / it : 0);
    }
    say(env, o, file, "%ld iterations in %ld s\n", it, iget(&o->stats, "runningTime"));
    for (int i = 0; i < o->nobj; i++) say(env, o, file, "objective %d = %g\n", i, value(&o->objs[i]));
    if (file) fclose(file);
}
