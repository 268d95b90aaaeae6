/* Native side of the Hello World extension: its one function, hello(), returns "Hello World". */
#include <string.h>
#include "FlashRuntimeExtensions.h"

static FREObject hello(FREContext ctx, void *functionData, uint32_t argc, FREObject argv[]) {
	const char *text = "Hello World";
	FREObject result = NULL;
	FRENewObjectFromUTF8(strlen(text), (const uint8_t *) text, &result);
	return result;
}

static FRENamedFunction functions[] = {
	{ (const uint8_t *) "hello", NULL, &hello }
};

static void contextInitializer(void *extData, const uint8_t *ctxType, FREContext ctx,
		uint32_t *numFunctions, const FRENamedFunction **functionsToSet) {
	*numFunctions = sizeof(functions) / sizeof(functions[0]);
	*functionsToSet = functions;
}

/* Named as the initializer in extension.xml. */
void HelloWorldInitializer(void **extDataToSet, FREContextInitializer *ctxInitializerToSet,
		FREContextFinalizer *ctxFinalizerToSet) {
	*extDataToSet = NULL;
	*ctxInitializerToSet = &contextInitializer;
	*ctxFinalizerToSet = NULL;
}
