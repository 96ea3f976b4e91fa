/*
 * Builds the GraphQL engine script: engine.js with the graphql package, bundled into one script
 * (esbuild) that defines the global gqlEngine, then lowered to ES5 syntax (babel) for the server's
 * JavaScript runtime, which has no class syntax.
 * Usage: node build.mjs <output file>
 */
import { mkdirSync, writeFileSync } from 'node:fs';
import { dirname } from 'node:path';
import { transformAsync } from '@babel/core';
import { build } from 'esbuild';

const output = process.argv[2];
const bundle = await build({
  entryPoints: ['engine.js'],
  bundle: true,
  format: 'iife',
  globalName: 'gqlEngine',
  target: 'es2019',
  write: false,
});
const script = await transformAsync(bundle.outputFiles[0].text, {
  babelrc: false,
  configFile: false,
  comments: false,
  presets: [['@babel/preset-env', {
    targets: { ie: '11' },
    // the runtime has generators
    exclude: ['transform-regenerator', 'transform-async-to-generator'],
    modules: false,
  }]],
});
mkdirSync(dirname(output), { recursive: true });
writeFileSync(output, script.code);
